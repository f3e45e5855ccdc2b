/*
 * Reads the set of closed step ids that a plan page keeps as JSON in its page cache under one
 * fixed key.
 */
package kd.hr.hbss.common.util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 初始化计划 步骤关闭工具类
 */
public class InitPlanStepCloseUtil {

    /**
     * 页面缓存中已关闭步骤的key
     */
    private static final String CACHE_KEY_STEP_CLOSE = "stepCloseSet";

    /**
     * 从计划页面缓存中取已关闭的步骤id，未缓存时返回空集合
     */
    public static Set<Long> getStepCloseSetFromCache(String pageId) throws IOException {
        String cacheValue = new PageCache(pageId).get(CACHE_KEY_STEP_CLOSE);
        // A missing or empty cache value gives a new, mutable empty set, so callers can add to it
        // without a null check.
        if (HRStringUtils.isEmpty(cacheValue)) {
            return new HashSet<>();
        }
        // The JSON is read into a HashSet whose elements are Long step ids.
        return HRJSONUtils.cast(cacheValue, HashSet.class, Long.class);
    }
}
