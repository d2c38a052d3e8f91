package com.prilelor.core.entity.vo;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * 图顶点对象
 */
@Data
@Builder
public class Vertex {
	/**
	 * 顶点id
	 */
	private String vid;

	/**
	 * 属性
	 */
	private Map<String, Object> properties;

}
