/*
 * Contract for reading ID allocation rows and tags, and for advancing a tag's maximum ID by its
 * step or a given one.
 */
package com.weltevio.id.core.leaf;

import java.util.List;

/**
 *  ID生成器接口
 */
public interface IIdGenerator {

    public List<IdDO> getAllIdAllocs();

    /**
     * 更新ID最大值
     * @param tag 标签
     */
    public IdDO updateMaxIdAndGetIdAlloc(String tag);

    public IdDO updateMaxIdByCustomStepAndGetIdAlloc(String tag, Integer step);

    public List<String> getAllTags();
}
