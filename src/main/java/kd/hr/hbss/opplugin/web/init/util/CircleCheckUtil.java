/*
 * Finds a dependency cycle that passes through one given node of a directed graph, held as a Guava
 * multimap from each id to the ids it depends on. checkCircle walks the graph breadth-first from
 * the start id and records how each node was first reached. When any node has an edge back to the
 * start, it follows those records to rebuild the loop. Cycles that skip the start id are not
 * reported.
 */
package kd.hr.hbss.opplugin.web.init.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 循环依赖检测工具类
 */

public class CircleCheckUtil {

    /**
     * 依赖循环检测（广度优先遍历）
     * @param startId   起点id
     * @param edgeMap   图（起点依赖终点，图中为 起点->终点）
     * @return 闭环的Id路径，未形成环时返回null
     */
    public static List<Long> checkCircle(Long startId, Multimap<Long, Long> edgeMap) {
        Set<Long> markedSet = Sets.newHashSetWithExpectedSize(16);
        Queue<Long> queue = Queues.newConcurrentLinkedQueue();
        // Maps each reached node to the node it was first reached from. The start id never gets an
        // entry, so the rebuild loop below stops on it.
        Map<Long, Long> edgeTo = new HashMap<>();

        queue.add(startId);
        markedSet.add(startId);


        while (!queue.isEmpty()) {
            Long cur = queue.poll();
            Collection<Long> targetList = edgeMap.get(cur);
            if (targetList == null || targetList.size() == 0) {
                continue;
            }
            for (Long targetId : targetList) {
                // An edge back to the start closes the loop, and breadth-first order makes it a
                // shortest one. Example: with 1->2, 2->3 and 3->1, edgeTo is {2:1, 3:2}. The walk
                // collects [3,2], reversal gives [2,3], and the result is [1,2,3,1]. A self edge
                // 1->1 gives [1,1].
                if (startId.equals(targetId)) {
                    List<Long> cirle = Lists.newArrayListWithExpectedSize(16);
                    Long x = cur;
                    while (!x.equals(targetId)) {
                        cirle.add(x);
                        x = edgeTo.get(x);
                    }
                    Collections.reverse(cirle);
                    List<Long> result = Lists.newLinkedList();
                    result.add(targetId);
                    result.addAll(cirle);
                    result.add(targetId);
                    return result;
                } else {
                    // Only unmarked nodes are queued, so each node is expanded at most once and
                    // the walk ends even when the graph has cycles elsewhere.
                    if (!markedSet.contains(targetId)) {
                        queue.add(targetId);
                        edgeTo.put(targetId, cur);
                    }
                    markedSet.add(targetId);
                }
            }


        }
        return null;
    }


    /**
     * 手动测试代码
     */
    public static void main(String[] args) {
        // The loop 3->4->5->3 does not contain 1, so this run prints null.
        Multimap<Long, Long> edgeMap = HashMultimap.create();
        edgeMap.put(1L,2L);
        edgeMap.put(2L,3L);
        edgeMap.put(3L,4L);
        edgeMap.put(4L,5L);
        edgeMap.put(5L,3L);

        List<Long> checkCircle = checkCircle(1L, edgeMap);
        System.out.println(checkCircle);
    }

}
