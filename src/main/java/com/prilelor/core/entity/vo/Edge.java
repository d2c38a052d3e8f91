package com.prilelor.core.entity.vo;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * 图边对象
 */
@Data
@Builder
public class Edge {
	/**
	 * 起点
	 */
	private String srcId;
	/**
	 * 终点
	 */
	private String dstId;
	/**
	 * 多份边
	 */
	private long rank;

	/**
	 * 属性
	 */
	private Map<String, Object> properties;

}
