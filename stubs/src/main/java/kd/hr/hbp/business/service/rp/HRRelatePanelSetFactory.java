package kd.hr.hbp.business.service.rp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the HR layer's cache of related-panel settings, by entity type: an in-process map. */
public class HRRelatePanelSetFactory {
    private static final Map<String, Object> PANEL_SETS = new ConcurrentHashMap<>();

    public static void putHRRelatePanelSetMap(String entityTypeId, Object panelSet) {
        PANEL_SETS.put(entityTypeId, panelSet);
    }

    public static Object getHRRelatePanelSetMap(String entityTypeId) {
        return PANEL_SETS.get(entityTypeId);
    }

    public static void clearHRRelatePanelSetMap(String entityTypeId) {
        PANEL_SETS.remove(entityTypeId);
    }
}
