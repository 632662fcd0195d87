package com.weltevio.id.entity;

import com.weltevio.id.core.leaf.IdDO;

/**
 * 番号表的一行
 */
public class GenIdDO extends IdDO {
}
