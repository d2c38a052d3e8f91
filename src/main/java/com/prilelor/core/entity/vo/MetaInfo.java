package com.prilelor.core.entity.vo;

import lombok.Builder;
import lombok.Data;

/**
 * One column of a tag or edge type, as DESCRIBE TAG|EDGE gives it
 */
@Data
@Builder
public class MetaInfo {
	/**
	 * 属性名
	 */
	private String field;
	/**
	 * 属性类型
	 */
	private String type;
	/**
	 * YES or NO
	 */
	private String nullable;
	/**
	 * 默认值, null when the column has none
	 */
	private String defaultValue;
	/**
	 * 注释, null when the column has none
	 */
	private String comment;

}
