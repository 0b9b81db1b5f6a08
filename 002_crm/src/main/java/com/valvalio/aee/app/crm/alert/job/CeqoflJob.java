/*
 * Runs an alert pass as a job. prepare checks the configured extractor, operator, queries and
 * loaders, fills in a default run day and month, starts every component and builds a thread pool.
 * execute drains the extractor on the calling thread and hands each business object to the pool,
 * where a per-thread InnerProcessor passes it to doOne. doOne chains the object through every
 * query and tests the result with the operator. On a match it writes the object through each
 * loader, as an update if any filter fires and as an insert otherwise. finish waits for the pool
 * to drain and then ends the components.
 */
package com.valvalio.aee.app.crm.alert.job;

import com.valvalio.aee.app.crm.alert.c.ICondition;
import com.valvalio.aee.app.crm.alert.e.IExtractor;
import com.valvalio.aee.app.crm.alert.f.IFilter;
import com.valvalio.aee.app.crm.alert.l.ILoader;
import com.valvalio.aee.app.crm.alert.o.IOperator;
import com.valvalio.aee.app.crm.alert.q.IQuery;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.etl.job.IBusinessObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 自动告警任务对象
 */
public class CeqoflJob extends Job {


    /**
     * 过滤器
     */
    private IOperator operator = null;
    /**
     * Loader 对象
     */
    private List<ILoader> loaders = new ArrayList<ILoader>();
    /**
     * Condition对象
     */
    private List<ICondition> conditions = new ArrayList<ICondition>();
    /**
     * 查询对象
     */
    private List<IQuery> querys = new ArrayList<IQuery>();

    /**
     * 二次过滤的条件
     */
    private List<IFilter> filters = new ArrayList<IFilter>();


    /**
     * 类型字段
     */
    private String alertType = null;

    /**
     * Required together with alertType: prepare throws if either one is null.
     */
    private String alertStype = null;

    /**
     * Run day as yyyyMMdd. If left null, each prepare sets it to yesterday.
     */
    private String operateDate = null;

    /**
     * Run month as yyyyMM. If left null, each prepare sets it to last month.
     */
    private String operateMonth = null;

    /**
     * Set once prepare has computed operateDate itself. From then on every prepare recomputes it,
     * so a later run moves on to its own yesterday, and a value set through setOperateDate
     * afterwards is replaced.
     */
    private boolean defaultDate = false;

    /**
     * Same rule as defaultDate, for operateMonth.
     */
    private boolean defaultMonth = false;

    public IOperator getOperator() {
        return operator;
    }

    public void setOperator(IOperator operator) {
        this.operator = operator;
    }


    public List<ILoader> getLoaders() {
        return loaders;
    }

    /**
     * Replaces the list outright; addLoader appends to whichever list is current.
     */
    public void setLoaders(List<ILoader> loaders) {
        this.loaders = loaders;
    }

    public List<ICondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<ICondition> conditions) {
        this.conditions = conditions;
    }

    public List<IQuery> getQuerys() {
        return querys;
    }

    public void setQuerys(List<IQuery> querys) {
        this.querys = querys;
    }

    public List<IFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<IFilter> filters) {
        this.filters = filters;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getAlertStype() {
        return alertStype;
    }

    public void setAlertStype(String alertStype) {
        this.alertStype = alertStype;
    }

    public String getOperateDate() {
        return operateDate;
    }

    public void setOperateDate(String operateDate) {
        this.operateDate = operateDate;
    }

    public String getOperateMonth() {
        return operateMonth;
    }

    public void setOperateMonth(String operateMonth) {
        this.operateMonth = operateMonth;
    }

    /**
     * Source of the objects that execute pulls. doOne also hands each object back to it through
     * finish before any query runs.
     */
    private IExtractor extractor = null;

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public IExtractor getExtractor() {
        return extractor;
    }

    /**
     * Holds one InnerProcessor per pool thread, created on that thread's first task.
     */
    private ThreadLocal<InnerProcessor> local = new ThreadLocal<InnerProcessor>();

    /**
     * Null until the first prepare and again after finish; prepare builds a pool only while this
     * is null.
     */
    private ThreadPoolExecutor executor = null;

    /**
     * Capacity of the pool's waiting queue; buildPool also passes it as the keep-alive time in
     * seconds.
     */
    private int queueSize = 20;

    private int corePoolSize = 6;

    private int maxPoolSize = 12;


    private synchronized void buildPool() {
        BlockingQueue<Runnable> q = new ArrayBlockingQueue<Runnable>(queueSize);
        // The pool grows past its 6 core threads only once the 20-slot queue is full, so at most
        // 12 objects run and 20 wait before the submitter blocks. Threads above the core count end
        // after 20 idle seconds.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, queueSize,
                TimeUnit.SECONDS, q,
                new RejectedExecutionHandler() {

                    // When all 12 threads are busy and the queue is full, the submitting thread
                    // blocks here instead of losing the task. If it is interrupted, the stack
                    // trace is printed and the object is never processed; the interrupt is kept,
                    // so finish fails the run.
                    @Override
                    public void rejectedExecution(Runnable r,
                                                  ThreadPoolExecutor executor) {
                        try {
                            executor.getQueue().put(r);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                }) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
            }

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
            }

        };
        // Threads are named CeqoflJob_T0, CeqoflJob_T1 and so on in creation order, all in one
        // thread group.
        executor.setThreadFactory(new ThreadFactory() {
            String name = "CeqoflJob";
            private ThreadGroup tg = new ThreadGroup(name);
            private int starts = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(tg, r);
                t.setName(name + "_T" + Integer.toString(starts++));
                return t;
            }
        });
        // Starts the 6 core threads now rather than on the first submissions.
        executor.prestartAllCoreThreads();
    }

    public void addLoader(ILoader l) {
        loaders.add(l);
    }

    public void setExtractor(IExtractor e) {
        this.extractor = e;
    }

    public InnerProcessor getInnerProcessor() {
        return local.get();
    }

    class InnerProcessor {
        private IBusinessObject bo = null;

        public void setBo(IBusinessObject bo) {
            this.bo = bo;
        }

        public IBusinessObject getBo() {
            return bo;
        }


        public void removeBo() {
            this.bo = null;
        }

        /**
         * Does nothing when no object is set. The reference is cleared after doOne returns; if
         * doOne throws, it stays until the next task on that thread replaces it.
         */
        public void deal() {
            if (getBo() == null)
                return;
            doOne(bo);
            removeBo();
        }

    }

    /**
     * Runs on a pool thread for one object. With two queries, if the second returns null the
     * object is dropped. If both return a record and the operator matches, each loader in turn
     * gets update when a filter fired and insert otherwise, and the first loader returning false
     * ends the loop.
     */
    public void doOne(IBusinessObject orgBo) {
        // Called for every object before the queries, including objects that a query later drops.
        extractor.finish(orgBo);
        IBusinessObject operateBo = orgBo;
        for (IQuery query : querys) {
            // Each query receives the previous query's result, not the original object, and the
            // operator tests the last one.
            operateBo = query.get(operateBo);
            if (operateBo == null) return;
        }
        boolean isMatch = operator.match(operateBo);
        if (isMatch) {
            boolean isFiltered = false;
            // The first filter returning true decides, and later filters are not called. With no
            // filters, every match is an insert.
            for (IFilter filter : filters) {
                boolean b = filter.filter(operateBo);
                if (b) {
                    isFiltered = true;
                    break;
                }
            }
            boolean isLoaded = true;
            for (ILoader l : loaders) {
                if (isFiltered) {
                    isLoaded = l.update(operateBo);
                    if (!isLoaded)
                        return;
                } else {
                    isLoaded = l.insert(operateBo);
                    if (!isLoaded)
                        return;
                }
            }
        }
    }

    @Override
    public void initializeJob(Map<String, String> m) {
        super.initializeJob(m);
    }

    @Override
    public boolean prepare(IJobSession ctx) throws Exception {
        // The parent's result is returned once every check below passes; a failed check throws
        // instead.
        boolean b = super.prepare(ctx);

        if (alertType == null || alertStype == null) {
            throw new Exception("\u0524\ufffd\ufffd\ufffd\ufffd\ufffd\u08ec\u0524\ufffd\ufffd\u0421\ufffd\u0dbc\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd.");
        }

        if (extractor == null) {
            throw new Exception("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdExtractor.");
        }


        if (operator == null) {
            throw new Exception("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdOperator.");
        }

        // Yesterday in the default time zone. Calendar rolls back across month and year ends, so
        // on the first of a month this gives the previous month's last day.
        if (operateDate == null || defaultDate) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.DATE, -1);
            operateDate = sdf.format(c.getTime());
            defaultDate = true;
        }
        // In January the subtraction also moves the year back, giving December of the year before.
        if (operateMonth == null || defaultMonth) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.MONTH, -1);
            operateMonth = sdf.format(c.getTime());
            defaultMonth = true;
        }
        for (ICondition c : conditions) {
            c.onStart();
        }
        // Readiness is checked only after every condition has been started.
        for (ICondition condition : conditions) {
            if (!condition.ready()) {
                String msg = condition.toString() + " is not ready.";
                throw new Exception(msg);
            }
        }

        // At least one loader and one query are required; the filter list may be empty.
        if (loaders.size() == 0) {
            throw new Exception("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffdLoader.");
        }
        if (querys.size() == 0) {
            throw new Exception("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffdQuery.");
        }
        // Start order is conditions (above, before ready() needs them), extractor, operator,
        // loaders, queries, filters. finish ends them in the order extractor, operator, loaders,
        // queries, conditions, filters.
        this.extractor.onStart();
        this.operator.onStart();
        for (ILoader l : loaders) {
            l.onStart();
        }
        for (IQuery q : querys) {
            q.onStart();
        }
        for (IFilter f : filters) {
            f.onStart();
        }

        // Checked again under the lock so that concurrent prepares build only one pool.
        if (executor == null)
            synchronized (this) {
                if (executor == null)
                    buildPool();
            }
        return b;
    }

    /**
     * Submits objects in extractor order from the calling thread. It returns once the extractor is
     * exhausted, usually while tasks are still running, and it blocks while the pool and queue are
     * both full.
     */
    public void execute(IJobSession ctx) throws Exception {
        while (extractor.hasNext()) {
            IBusinessObject bo = extractor.next();
            runCycledBO(bo);
        }
    }

    public void runCycledBO(final IBusinessObject bo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                InnerProcessor p = getInnerProcessor();
                if (p == null) {
                    p = new InnerProcessor();
                    local.set(p);
                }
                p.setBo(bo);
                p.deal();
            }
        });

    }

    /**
     * Must follow execute: it shuts the pool down, waits for every queued object, and only then
     * ends the components.
     */
    public void finish(IJobSession ctx) throws Exception {

        if (executor != null) {
            // Queued tasks still run. The loop polls every 2 seconds until all are done, so
            // components are not ended while tasks still use them. An interrupt stops the wait
            // and fails the step, and the onEnd calls are skipped.
            executor.shutdown();
            boolean loop = true;
            try {
                do {
                    loop = !executor.awaitTermination(2, TimeUnit.SECONDS);
                } while (loop);
            } catch (InterruptedException e) {
                e.printStackTrace();
                executor = null;
                throw e;
            }
            // Cleared so that the next prepare builds a new pool, since a shut-down executor
            // accepts no more tasks.
            executor = null;
        }

        this.extractor.onEnd();
        this.operator.onEnd();
        for (ILoader l : loaders) {
            l.onEnd();
        }
        for (IQuery q : querys) {
            q.onEnd();
        }
        for (ICondition c : conditions) {
            c.onEnd();
        }
        for (IFilter f : filters) {
            f.onEnd();
        }

    }

    @Override
    public void finalizeJob() {
        super.finalizeJob();
    }
}
