/*
 * Wraps JdbcTemplate so queries map rows onto any bean class by matching column names to
 * properties, and writes return the affected row count. Arguments bind positionally to '?'
 * placeholders.
 */
package com.weltevio.id.utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * JdbcTemplate 工具：按列名映射实体（max_id → maxId）
 */
@Service
public class JdbcTemplateUtil {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 查询一行，无数据时返回null
     */
    public <T> T selectOne(String sql, Class<T> clazz, Object... args) {
        // Reads every matching row and keeps the first, so the SQL's own ordering decides which
        // one wins.
        List<T> list = this.selectList(sql, clazz, args);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> selectList(String sql, Class<T> clazz, Object... args) {
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(clazz), args);
    }

    public int insert(String sql, Object... args) {
        return jdbcTemplate.update(sql, args);
    }

    public int update(String sql, Object... args) {
        return jdbcTemplate.update(sql, args);
    }
}
