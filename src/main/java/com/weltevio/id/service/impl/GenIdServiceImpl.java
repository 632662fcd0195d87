/*
 * Keeps one row per tag in a MySQL table, holding the current maximum ID and a step, and moves a
 * tag's maximum forward on request. init records the table name in a static field, creates the
 * table if absent and seeds missing tags; all later SQL is built against that name, falling back
 * to tbl_base_id when none was given. Each advance reads the row with a row lock, adds the step,
 * writes it back and re-reads it inside its own new transaction, so concurrent callers for one tag
 * wait on each other rather than reading the same maximum.
 */
package com.weltevio.id.service.impl;

import com.weltevio.id.core.leaf.IdDO;
import com.weltevio.id.entity.GenIdDO;
import com.weltevio.id.service.IGenIdService;
import com.weltevio.id.utils.JdbcTemplateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("genIdService")
public class GenIdServiceImpl implements IGenIdService {

    private static final Logger logger = LoggerFactory.getLogger(GenIdServiceImpl.class);

    /**
     * Static, so a table name set through one instance's init applies to every instance; null
     * until init runs.
     */
    private static String sTableName = null;

    @Autowired
    private JdbcTemplateUtil jdbcTemplateUtil;

    @Override
    public boolean init(String tableName, Map<String, Long> tagMap) {
        sTableName = tableName;
        //建表
        this.createTable();

        // With no tags to seed, only the table is created.
        if(tagMap == null || tagMap.size() == 0)
            return true;

        for(String tag : tagMap.keySet()){
            GenIdDO genIdDo = this.selectById(tag);
            // Existing tags keep their stored maximum and step; only absent tags are inserted,
            // which also avoids clashing with the tag primary key.
            if(genIdDo == null){
                Long startId = tagMap.get(tag);

                genIdDo = new GenIdDO();
                // A tag mapped to null starts at 1, and every new tag gets step 100.
                genIdDo.setMaxId(startId == null ? 1 : startId);
                genIdDo.setStep(100);
                genIdDo.setTag(tag);
                genIdDo.setCreateTime(new Date());
                genIdDo.setUpdateTime(new Date());
                this.insert(genIdDo);
            }
        }

        return true;
    }

    /**
     * Runs with any caller transaction suspended and reads all rows without locking them.
     */
    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public List<IdDO> getAllIdAllocs() {
        return this.convert2IdDos(this.selectList());
    }

    @Override
    @Transactional(propagation= Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public IdDO updateMaxIdAndGetIdAlloc(String tag) {
        //更新最大ID
        GenIdDO genIdDo = this.selectById(tag);
        // An unknown tag is logged and yields null instead of creating a row.
        if(genIdDo == null) {
            logger.warn("TAG不存在！【{}】", tag);
            return null;
        }
        // For example, max_id 1000 with step 100 becomes 1100.
        genIdDo.setMaxId(genIdDo.getMaxId() + genIdDo.getStep());
        genIdDo.setUpdateTime(new Date());
        this.updateById(genIdDo);

        // The re-read returns the stored row, including the update_time set by the database's
        // now() rather than the Java date above.
        return this.convert2IdDo(selectById(tag));
    }

    @Override
    @Transactional(propagation= Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public IdDO updateMaxIdByCustomStepAndGetIdAlloc(String tag, Integer step) {
        //更新最大ID
        GenIdDO genIdDo = this.selectById(tag);
        if(genIdDo == null) {
            logger.warn("TAG不存在！【{}】", tag);
            return null;
        }
        // The given step applies to this advance only, the stored step is written back unchanged,
        // and a null step fails on unboxing, which rolls the transaction back.
        genIdDo.setMaxId(genIdDo.getMaxId() + step);
        genIdDo.setUpdateTime(new Date());
        this.updateById(genIdDo);

        return this.convert2IdDo(selectById(tag));
    }

    @Override
    @Transactional(propagation= Propagation.NOT_SUPPORTED)
    public List<String> getAllTags() {
        List<String> tagList = new ArrayList<>();

        List<GenIdDO> list = this.selectList();
        // A null result gives an empty tag list, unlike getAllIdAllocs, which passes null through.
        if(list == null) return tagList;

        for(GenIdDO genIdDo : list){
            tagList.add(genIdDo.getTag());
        }

        return tagList;
    }

    private List<IdDO> convert2IdDos(List<GenIdDO> genIdDos){
        if(genIdDos == null) return null;

        List<IdDO> list = new ArrayList<>();
        for(GenIdDO genIdDo : genIdDos){
            list.add(convert2IdDo(genIdDo));
        }
        return list;
    }

    private IdDO convert2IdDo(GenIdDO genIdDo){
        if(genIdDo == null) return null;

        IdDO idDo = new IdDO();
        idDo.setMaxId(genIdDo.getMaxId());
        idDo.setStep(genIdDo.getStep());
        idDo.setSummary(genIdDo.getSummary());
        idDo.setTag(genIdDo.getTag());
        idDo.setCreateTime(genIdDo.getCreateTime());
        idDo.setUpdateTime(genIdDo.getUpdateTime());

        return idDo;
    }

    private String getTableName(){
        String tableName = sTableName;
        // Blank or unset names, as when init got null, fall back to tbl_base_id.
        if(tableName == null || tableName.trim().length() == 0)
            tableName = "tbl_base_id";

        return tableName;
    }

    private GenIdDO selectById(String tag){
        // FOR UPDATE locks the tag's row until the surrounding transaction ends, which serialises
        // the read, add and write in the advance methods.
        String sql = "select * from " + this.getTableName() + " where tag=? for update";
        return jdbcTemplateUtil.selectOne(sql, GenIdDO.class, tag);
    }

    private int insert(GenIdDO genIdDo){
        // Values are positional, so their order must match the column order in createTable: tag,
        // max_id, step, summary, create_time, update_time.
        String sql = "insert into " + this.getTableName() + " values(?, ?, ?, ?, ?, ?)";
        return jdbcTemplateUtil.insert(sql,
                genIdDo.getTag(), genIdDo.getMaxId(), genIdDo.getStep(), genIdDo.getSummary(),
                genIdDo.getCreateTime(), genIdDo.getUpdateTime());
    }

    private List<GenIdDO> selectList(){
        String sql = "select * from " + this.getTableName();
        return jdbcTemplateUtil.selectList(sql, GenIdDO.class);
    }

    private int updateById(GenIdDO genIdDo){
        // update_time comes from the database clock, and create_time is never changed after
        // insert.
        String sql = "update " + this.getTableName() + " set max_id=?, step=?, summary=?, update_time=now() where tag=?";
        return jdbcTemplateUtil.update(sql,
                genIdDo.getMaxId(), genIdDo.getStep(), genIdDo.getSummary(), genIdDo.getTag());
    }

    private int createTable(){
        // IF NOT EXISTS leaves an existing table and its rows untouched on repeated init calls;
        // tag is the primary key, so each tag has at most one row.
        String sql = "CREATE TABLE IF NOT EXISTS " + this.getTableName() +
                " (" +
                "tag varchar(100) NOT NULL COMMENT '业务模块'," +
                "max_id bigint(20) NOT NULL DEFAULT '0' COMMENT '当前最大ID'," +
                "step int(11) NOT NULL DEFAULT '100' COMMENT '号段大小'," +
                "summary varchar(255) DEFAULT NULL COMMENT '备注',"+
                "create_time datetime NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',"+
                "update_time datetime NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '更新时间',"+
                "PRIMARY KEY (tag) USING BTREE" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COMMENT='用于生成主键的表'";
        return jdbcTemplateUtil.update(sql);
    }
}
