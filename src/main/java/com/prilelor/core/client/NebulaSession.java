package com.prilelor.core.client;

import com.prilelor.core.config.NebulaProperties;
import com.vesoft.nebula.client.graph.data.ResultSet;
import com.vesoft.nebula.client.graph.exception.AuthFailedException;
import com.vesoft.nebula.client.graph.exception.ClientServerIncompatibleException;
import com.vesoft.nebula.client.graph.exception.IOErrorException;
import com.vesoft.nebula.client.graph.exception.NotValidConnectionException;
import com.vesoft.nebula.client.graph.net.NebulaPool;
import com.vesoft.nebula.client.graph.net.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs statements in the configured graph space: each call takes a session from the pool, runs
 * USE space and the statement, and releases the session.
 */
public class NebulaSession {
    private static final Logger log = LoggerFactory.getLogger(NebulaSession.class);

    private final NebulaProperties nebulaProperties;

    private final NebulaPool nebulaPool;

    public NebulaSession(NebulaProperties nebulaProperties, NebulaPool nebulaPool) {

        this.nebulaProperties = nebulaProperties;
        this.nebulaPool = nebulaPool;
    }

    /**
     * @return true when the server reports success; otherwise its error message is logged
     */
    public boolean execute(String statement) {

        ResultSet resultSet = query(statement);
        if (!resultSet.isSucceeded()) {
            log.error("执行失败:{} ngql:{}", resultSet.getErrorMessage(), statement);
        }
        return resultSet.isSucceeded();
    }

    /**
     * A connection or authentication failure of the client is thrown as a RuntimeException
     * carrying the cause.
     *
     * @return the server's result as it is
     */
    public ResultSet query(String statement) {

        Session session = null;
        try {
            session = nebulaPool.getSession(nebulaProperties.getUsername(), nebulaProperties.getPassword(), false);
            return session.execute("USE " + nebulaProperties.getSpace() + ";" + statement);
        } catch (NotValidConnectionException | IOErrorException | AuthFailedException
                 | ClientServerIncompatibleException e) {
            throw new RuntimeException("nebula session failed: " + e.getMessage(), e);
        } finally {
            if (session != null) {
                session.release();
            }
        }
    }
}
