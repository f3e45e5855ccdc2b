package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for a row of an operation as its validators see it. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, String billNo) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public Object getValue(String prop) {
        return dataEntity.get(prop);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
