/*
 * Entry point for obtaining IDs in two ways: segment IDs fetched per tag from IdGeneratorService
 * and prefixed with the configured data center number, or IDs from a Snowflake built from the data
 * center and worker numbers. Both ways refuse to work unless datacenter.id is set above 0, and the
 * Snowflake way also needs datacenter.workerId above 0. init passes a table name and starting tag
 * values down to the generator service.
 */
package com.weltevio.id;

import com.weltevio.id.core.leaf.IdGeneratorService;
import com.weltevio.id.core.snowflake.Snowflake;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * ID生成器服务
 *  提供分布式系统番号生成的入口
 */
@Service
public class CreateIdServicer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IdGeneratorService idGeneratorService;

    /**
     * Defaults to 0 when unset, which init and getSnowflakeId treat as missing configuration.
     */
    @Value(value = "${datacenter.id:0}")
    private int datacenterId;

    @Value(value = "${datacenter.workerId:0}")
    private int workerId;

    /**
     * Null table name and tag map leave both choices to the generator service.
     */
    public boolean init(){
        return this.init(null, null);
    }

    /**
     * 初始化
     * @param tableName  番号表名
     * @param tagMap    标签初始值
     */
    public synchronized boolean init(String tableName, Map<String, Long> tagMap){
        logger.info("ID生成器初始化...");
        // Checked before any call to the generator service, so a missing data center number stops
        // initialisation early.
        if(datacenterId <= 0){
            logger.error("请配置数据中心号【datacenter.id】");
            return false;
        }

        boolean ret = idGeneratorService.init(tableName, tagMap);

        logger.info("ID生成器初始化成功！");
        return ret;
    }

    /**
     * 生成ID
     * @param key 标签名称
     */
    public Long getId(String key){
        // A null from the service is passed back to the caller as null.
        Long id = idGeneratorService.getOrgId(key);
        // The ID is zero-padded to 17 digits and appended to the data center number: data center 3
        // and ID 42 give 300000000000000042.
        if(id != null){
            // [数据中心] + [ID 定长17位]
            return Long.parseLong(datacenterId + String.format("%017d", id));
        }else
            return null;
    }

    public Long getSnowflakeId(){
        if(datacenterId <= 0){
            logger.error("请配置数据中心ID【datacenter.id】");
            return null;
        }
        if(workerId <= 0){
            logger.error("请配置应用ID【datacenter.workerId】");
            return null;
        }

        // A fresh Snowflake is built on every call from the two configured numbers.
        Snowflake idWorker = new Snowflake(datacenterId, workerId);
        return idWorker.nextId();
    }
}
