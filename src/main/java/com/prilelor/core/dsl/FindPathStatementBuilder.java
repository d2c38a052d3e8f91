/*
 * Staged interfaces for FIND PATH. A caller picks the path kind, then from and to vertex IDs, then
 * optionally over, steps and limit, each at most once and in that order. build becomes available
 * as soon as to has been called.
 */
package com.prilelor.core.dsl;

public interface FindPathStatementBuilder extends StatementBuilder {

    interface FindPathType {

        FindPathFrom all();

        FindPathFrom shortest();

        FindPathFrom noloop();

    }

    interface FindPathFrom {

        FindPathTo from(String... vids);
    }

    interface FindPathTo {

        FindPathToOut to(String... vids);
    }

    interface FindPathToOut extends FindPathOver, FindPathStep, FindPathLimit, Build {

    }

    interface FindPathOver {

        FindPathOverOut over(boolean in, boolean out, String... edgeType);
    }

    interface FindPathOverOut extends FindPathStep, FindPathLimit, Build {

    }

    interface FindPathStep {

        FindPathStepOut steps(int steps);
    }

    interface FindPathStepOut extends FindPathLimit, Build {

    }

    interface FindPathLimit {
        Build limit(int pageNo, int pageSize);
    }
}
