package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgApiResult;

/** Stand-in for the platform's org service, on the stand-in's org view schema and org structure tables. */
public class OrgUnitServiceHelper {

    /** Deletes the view schemas with their org structures; one sub-result per id, failed when the view is missing. */
    public static OrgApiResult deleteOrgViewSchema(List<Long> viewIds) {
        OrgApiResult result = new OrgApiResult();
        result.setResultList(new ArrayList<>());
        for (Long viewId : viewIds) {
            OrgApiResult sub = new OrgApiResult();
            sub.setId(viewId);
            if (EntityStore.loadById("bos_org_viewschema", viewId) == null) {
                sub.setSuccess(false);
                sub.setErrorMsg("组织视图方案不存在：" + viewId);
                result.setSuccess(false);
            } else {
                Object[] structureIds = EntityStore.load("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId)})
                        .stream().map(s -> s.getPkValue()).toArray();
                EntityStore.delete("bos_org_structure", structureIds);
                EntityStore.delete("bos_org_viewschema", new Object[] {viewId});
            }
            result.getResultList().add(sub);
        }
        return result;
    }
}
