/*
 * Wraps each command invocation in a Spring-managed transaction. It begins a transaction before
 * invoking, rolls back if the invocation throws, and commits otherwise. If the rollback itself
 * fails, that failure replaces the original exception, but the original is logged first and, for
 * TransactionSystemException, attached to the replacement. afterPropertiesSet only warns when no
 * transaction manager has been set.
 */
package org.quademex.command.spring;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quademex.command.ActionInvocation;
import org.quademex.command.CommandFilterInterceptor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TransactionInterceptor extends CommandFilterInterceptor implements InitializingBean {
    private static final Log logger = LogFactory.getLog(TransactionInterceptor.class);

    protected PlatformTransactionManager transactionManager;
    protected DataSource dataSource;


    @Override
    public void intercept(ActionInvocation invocation) throws Throwable {
        // Begun outside the try, so if getTransaction throws, the command never runs and there is
        // nothing to roll back.
        TransactionStatus status = beginTransaction();
        try {
            invocation.invoke();
        } catch (Throwable ex) {
            completeTransactionAfterThrowing(status, ex);
            // The original exception propagates unchanged unless the rollback itself threw.
            throw ex;
        }
        // Outside the try: a failed commit has already completed the transaction, so it is not
        // rolled back again and its exception reaches the caller.
        commitTransaction(status);
    }

    protected TransactionStatus beginTransaction() {
        if (logger.isTraceEnabled()) {
            logger.trace("Begin transaction ..");
        }
        // The default definition uses PROPAGATION_REQUIRED, so an already active transaction is
        // joined instead of a new one being started.
        TransactionDefinition definition = new DefaultTransactionDefinition();
        return transactionManager.getTransaction(definition);
    }

    protected void commitTransaction(TransactionStatus status) {
        // A null status means there is no transaction to complete, so the commit is skipped.
        if (status == null) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Completing transaction ..");
        }
        transactionManager.commit(status);
    }

    protected void completeTransactionAfterThrowing(TransactionStatus status, Throwable ex) {
        if (status == null) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Completing transaction after exception: " + ex);
        }
        try {
            transactionManager.rollback(status);
        } catch (TransactionSystemException ex2) {
            logger.error("Application exception overridden by rollback exception", ex);
            ex2.initApplicationException(ex);
            throw ex2;
        } catch (RuntimeException ex2) {
            logger.error("Application exception overridden by rollback exception", ex);
            throw ex2;
        } catch (Error err) {
            logger.error("Application exception overridden by rollback error", ex);
            throw err;
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // A missing manager only produces a warning; startup still continues.
        if (transactionManager == null && logger.isWarnEnabled()) {
            logger.warn("no transactionManager specified!!");
        }
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
