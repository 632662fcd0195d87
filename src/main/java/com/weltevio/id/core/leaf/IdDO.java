/*
 * Holds one row of the ID segment table: a tag, its current maximum ID, the segment step, a note
 * and two timestamps, passed by getters and setters from the database layer to IdGeneratorService.
 */
package com.weltevio.id.core.leaf;

import java.util.Date;

/**
 * ID号段信息
 */
public class IdDO {

    private String tag; // 业务模块

    /**
     * IdGeneratorService treats this as the exclusive end of the segment just handed out, so maxId
     * 1100 with step 100 yields IDs 1000 to 1099.
     */
    private Long maxId; // 当前最大ID

    private Integer step; // 号段大小

    private String summary; // 备注

    private Date createTime;

    private Date updateTime;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getMaxId() {
        return maxId;
    }

    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
