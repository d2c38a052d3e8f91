package com.prilelor.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * nebula.* properties: where the graph servers are, who logs in, and which graph space to use.
 */
@Data
@ConfigurationProperties(prefix = "nebula")
public class NebulaProperties {
    /**
     * Comma-separated host:port list of the graph servers
     */
    private String address;
    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;
    /**
     * Graph space every statement runs in
     */
    private String space;
}
