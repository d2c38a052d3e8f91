/*
 * Build is the final stage shared by every chain: build() returns the statement text and excute()
 * runs it.
 */
package com.prilelor.core.dsl;

import com.vesoft.nebula.client.graph.data.ResultSet;

public interface StatementBuilder {

    interface Build {
        /**
         * 构建最终语句
         * @return Statement
         */
        String build();

        /**
         * 执行语句
         * @return ResultSet
         */
        ResultSet excute();
    }
}
