/*
 * Hands out IDs per tag from in-memory segments and fetches a fresh segment through IGenIdService
 * when a tag has none or has used its range up. Both methods lock the instance, so the shared map
 * and each array's counter change under one monitor, and init drops every cached segment so unused
 * IDs in them are never handed out.
 */
package com.weltevio.id.core.leaf;

import com.weltevio.id.service.IGenIdService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 号段模式ID生成
 *  每个标签在内存中持有一个号段 [maxId - step, maxId)，用完后从番号表取下一个号段
 */
@Service
public class IdGeneratorService {

    @Autowired
    private IGenIdService genIdService;

    // 标签 → {下一个ID, 号段上限(不含)}
    private final Map<String, long[]> segments = new HashMap<>();

    public synchronized boolean init(String tableName, Map<String, Long> tagMap) {
        segments.clear();
        return genIdService.init(tableName, tagMap);
    }

    /**
     * 取标签的下一个ID，标签不存在时返回null
     */
    public synchronized Long getOrgId(String tag) {
        long[] segment = segments.get(tag);
        // With maxId 1100 and step 100 the array starts as {1000, 1100}; once 1099 is returned the
        // first slot equals 1100 and a new segment is fetched.
        if (segment == null || segment[0] >= segment[1]) {
            IdDO idDo = genIdService.updateMaxIdAndGetIdAlloc(tag);
            if (idDo == null) return null;

            segment = new long[]{idDo.getMaxId() - idDo.getStep(), idDo.getMaxId()};
            segments.put(tag, segment);
        }
        // Post-increment returns the current value and advances the counter inside the cached
        // array.
        return segment[0]++;
    }
}
