/*
 * Declares the stage interfaces of the GET SUBGRAPH chain; each method's return type names the
 * next stage. A chain may start with withProp, which must be followed by steps, or with steps, or
 * go straight to from/fromPipe. Once a source is set, build/excute become available, and any
 * number of in/out/both calls may come first.
 */
package com.prilelor.core.dsl;

public interface GetSubgraphStatementBuilder extends StatementBuilder {

    interface GetSubgraphStepStepAndFrom
            extends GetSubgraphStep, GetSubgraphFrom, GetSubgraphWithProp {
    }

    interface GetSubgraphWithProp {
        /**
         * 是否返回属性
         */
        GetSubgraphStep withProp(boolean withProp);
    }

    interface GetSubgraphStep {
        /**
         * 获取子图步数参数
         */
        GetSubgraphFrom steps(int steps);
    }

    interface GetSubgraphFrom {
        /**
         * 设置from
         * 支持多个顶点
         */
        GetSubgraphFromOut from(String... vids);

        /**
         * 设置reference
         */
        GetSubgraphFromOut fromPipe(String reference);
    }

    /**
     * Extends Build, so a statement with no edge-direction clause can be built right after the
     * source is set.
     */
    interface GetSubgraphFromOut extends GetSubgraphEdge, Build {
    }

    interface GetSubgraphEdge {
        /**
         * in
         */
        GetSubgraphEdgeOut in(String... edgeType);

        /**
         * out
         */
        GetSubgraphEdgeOut out(String... edgeType);

        /**
         * both
         */
        GetSubgraphEdgeOut both(String... edgeType);
    }

    /**
     * Returning a stage that again extends GetSubgraphEdge is what lets in, out and both be
     * combined in one chain.
     */
    interface GetSubgraphEdgeOut extends GetSubgraphEdge, Build {
    }
}
