/*
 * Declares the stages of the GO chain. After optional steps and a required from or fromPipe, the
 * chain may take over, then any number of where conditions, then yields, at most one orderBy, and
 * a limit. The return types fix this order: limit returns bare Build, so it always ends the chain.
 * A chain with conditions cannot build until a yield is added.
 */
package com.prilelor.core.dsl;

public interface GoStatementBuilder extends StatementBuilder {

    interface GoStepAndFrom
            extends GoStep, GoFrom {
    }

    interface GoStep {
        /**
         * 步数参数
         */
        GoFrom steps(int start, int end);

        /**
         * 步数参数
         */
        GoFrom steps(int end);
    }

    interface GoFrom {
        /**
         * 设置from
         * 支持多个顶点
         */
        GoFromOut from(String... vids);

        /**
         * 设置reference
         */
        GoFromOut fromPipe(String reference);
    }

    /**
     * Joins GoOver and GoOverOut, so over() can be skipped; build() then falls back to OVER *.
     */
    interface GoFromOut extends GoOver, GoOverOut {
    }

    interface GoOver {
        /**
         * 设置边
         */
        GoOverOut over(boolean in, boolean out, String... edgeType);
    }

    interface GoOverOut extends GoWhere, GoYield, GoLimit, Build {
    }

    interface GoWhere {
        /**
         * 表达式并 and连接
         */
        GoWhereOut and(String key, String operator, Object value);

        /**
         * 表达式或 or连接
         */
        GoWhereOut or(String key, String operator, Object value);
    }

    /**
     * Lacks Build, so once a where condition is added, at least one yield must follow before the
     * statement can be built.
     */
    interface GoWhereOut extends GoWhere, GoYield {
    }

    interface GoYield {
        GoYieldOut yield(String field, String alias);

        GoYieldOut yield(String field);
    }

    interface GoYieldOut extends GoYield, GoOrder, GoLimit,Build {
    }

    interface GoOrder {
        GoOrderOut orderBy(String field, String order);

        GoOrderOut orderBy(String field);
    }

    /**
     * Has no GoOrder, so through the interfaces a chain reaches orderBy only once and adds a
     * single sort item.
     */
    interface GoOrderOut extends GoLimit,Build {
    }

    interface GoLimit {
        /**
         * pageNo counts from 1; the implementation turns it into an offset of pageSize times
         * (pageNo minus 1).
         */
        Build limit(int pageNo, int pageSize);
    }
}
