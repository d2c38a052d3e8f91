/*
 * Spring configuration, active only when the Nebula client Session class is on the classpath. It
 * builds one NebulaPool from the configured addresses, and a NebulaTemplate over a NebulaSession
 * made from that pool and the properties. The pool is cached in a field, so whichever method runs
 * first creates and initializes it and the other reuses it.
 */
package com.prilelor.core.config;

import com.prilelor.core.client.NebulaSession;
import com.prilelor.core.client.NebulaTemplate;
import com.vesoft.nebula.client.graph.NebulaPoolConfig;
import com.vesoft.nebula.client.graph.data.HostAddress;
import com.vesoft.nebula.client.graph.net.NebulaPool;
import com.vesoft.nebula.client.graph.net.Session;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({Session.class})
@EnableConfigurationProperties(NebulaProperties.class)
public class NebulaConfig {

    private NebulaPool nebulaPool;

    private NebulaSession nebulaSession;

    @Bean
    NebulaPool nebulaPool(NebulaProperties nebulaProperties) {

        if (nebulaPool != null) {

            return nebulaPool;
        }

        this.nebulaPool = new NebulaPool();
        try {
            NebulaPoolConfig nebulaPoolConfig = new NebulaPoolConfig();
            // Each pool is capped at 100 connections, a value that is not read from the
            // properties.
            nebulaPoolConfig.setMaxConnSize(100);

            List<HostAddress> addresses = new ArrayList<>();

            // address is a comma-separated list of host:port, so "h1:9669,h2:9669" gives two
            // HostAddress entries. Parts are not trimmed, and an entry without a colon fails on
            // split[1].
            Arrays.stream(nebulaProperties.getAddress().split(","))
                    .forEach(address -> {
                        String[] split = address.split(":");
                        addresses.add(
                                new HostAddress(split[0], Integer.parseInt(split[1])));
                    });

            //init nebula pool
            nebulaPool.init(addresses, nebulaPoolConfig);
        } catch (UnknownHostException e) {
            // Wrapping the checked exception makes bean creation fail with it.
            throw new RuntimeException(e);
        }

        return nebulaPool;
    }

    @Bean
    public NebulaTemplate nebulaTemplate(NebulaProperties nebulaProperties) {

        if(nebulaPool == null){
            nebulaPool(nebulaProperties);
        }

        nebulaSession = new NebulaSession(nebulaProperties, nebulaPool);

        return new NebulaTemplate(nebulaSession);
    }
}
