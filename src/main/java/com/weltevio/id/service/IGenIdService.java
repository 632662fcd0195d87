/*
 * Adds an init step, taking a table name and starting values per tag, to the allocation contract.
 */
package com.weltevio.id.service;

import com.weltevio.id.core.leaf.IIdGenerator;

import java.util.Map;

public interface IGenIdService extends IIdGenerator {

    /**
     * 初始化
     */
    public boolean init(String tableName, Map<String, Long> tagMap);
}
