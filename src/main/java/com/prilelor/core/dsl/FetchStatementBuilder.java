/*
 * Staged interfaces for FETCH: on picks the types, then from takes vertex IDs, edges or a pipe
 * reference. A pipe reference must be followed by a yield before build; the other forms can build
 * at once.
 */
package com.prilelor.core.dsl;

import com.prilelor.core.entity.vo.Edge;

public interface FetchStatementBuilder extends StatementBuilder {


    interface FetchType {

        FetchFrom on(String... tags);
    }

    interface FetchFrom extends FetchFromTag, FetchFromEdge {

    }

    interface FetchFromTag {

        FetchYieldOut from(String... vids);

        FetchYield fromPipe(String reference);
    }

    interface FetchFromEdge {

        FetchYieldOut from(Edge... edges);
    }

    interface FetchYield {
        FetchYieldOut yield(String field, String alias);
    }

    interface FetchYieldOut extends Build, FetchYield {

    }
}
