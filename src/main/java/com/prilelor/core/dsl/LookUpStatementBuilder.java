/*
 * Declares the LOOKUP chain stages. on() sets one type, then any number of and/or conditions may
 * be added, then one or more yields. build/excute are only reachable after a yield, since
 * LookUpWhereOut lacks Build.
 */
package com.prilelor.core.dsl;

public interface LookUpStatementBuilder extends StatementBuilder {

    interface LookUpType {
        /**
         * @param type 标签或边类型
         */
        LookUpWhereOut on(String type);
    }

    interface LookUpWhereOut extends LookUpWhere, LookUpYield {
    }

    interface LookUpWhere {
        /**
         * 表达式并 and连接
         */
        LookUpWhereOut and(String key, String operator, Object value);

        /**
         * 表达式或 or连接
         */
        LookUpWhereOut or(String key, String operator, Object value);
    }

    interface LookUpYield {
        LookUpYieldOut yield(String field, String alias);

        LookUpYieldOut yield(String field);
    }

    interface LookUpYieldOut extends LookUpYield, Build {
    }
}
