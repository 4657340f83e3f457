// Stand-in for Confluence's scheduler: runs the plugins' scheduled jobs on their schedules, or at once when asked.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.CronExpression;
import org.w3c.dom.Element;

public class Scheduler {
    /** A job: what runs, and when (a cron expression or a repeat interval in milliseconds). */
    public record Job(Plugin plugin, String key, Runnable work, String cron, long repeatMillis) {
    }

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    static {
        PluginLoader.MODULES.put("job-config", Scheduler::jobConfig);
        Web.ROUTES.put("/admin/scheduledjobs/run", Scheduler::runNow);
    }

    /** A job-config module: its job key names the plugin's JobRunner bean; its schedule is cron-expression or repeat-interval. */
    private static void jobConfig(Plugin plugin, Element element) {
        Element job = PluginLoader.child(element, "job");
        Element schedule = PluginLoader.child(element, "schedule");
        JobRunner runner = (JobRunner) plugin.context.getBean(job.getAttribute("key"));
        Date[] start = new Date[1];
        // A run request here gives only its start time, whereas the Atlassian scheduler's
        // JobRunnerRequest also carries the job id, the job config and whether cancellation was
        // requested.
        JobRunnerRequest request = () -> start[0];
        Runnable work = () -> {
            start[0] = new Date();
            JobRunnerResponse response = runner.runJob(request);
            // The response message only goes to standard output here; no run history is kept,
            // unlike the Atlassian scheduler, which records the outcome of each run.
            if (response != null && response.getMessage() != null) {
                System.out.println("standin: job " + element.getAttribute("key") + ": " + response.getMessage());
            }
        };
        String interval = schedule.getAttribute("repeat-interval");
        Host.get().scheduler.schedule(new Job(plugin, element.getAttribute("key"), work,
                schedule.getAttribute("cron-expression"), interval.isEmpty() ? 0 : Long.parseLong(interval)));
    }

    public void schedule(Job job) {
        jobs.put(job.key(), job);
        plan(job);
    }

    private void plan(Job job) {
        long delay;
        if (!job.cron().isEmpty()) {
            try {
                Date next = new CronExpression(job.cron()).getNextValidTimeAfter(new Date());
                delay = next.getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                throw new IllegalArgumentException("Job " + job.key() + ": bad cron expression " + job.cron(), e);
            }
        } else {
            delay = job.repeatMillis();
        }
        timer.schedule(() -> {
            try {
                run(job);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (jobs.get(job.key()) == job) {
                plan(job);
            }
        }, Math.max(delay, 1), TimeUnit.MILLISECONDS);
    }

    /** Runs a job now, in the calling thread, as the system (no user). */
    public void run(String key) {
        Job job = jobs.get(key);
        if (job == null) {
            throw new IllegalArgumentException("No job " + key);
        }
        run(job);
    }

    private void run(Job job) {
        Object user = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.reset();
        try {
            job.plugin().run(job.work());
        } finally {
            AuthenticatedUserThreadLocal.set((com.atlassian.confluence.user.ConfluenceUser) user);
        }
    }

    public Map<String, Job> jobs() {
        return jobs;
    }

    void stop() {
        timer.shutdownNow();
    }

    /** /admin/scheduledjobs/run?key=: runs a scheduled job now; administrators only. */
    private static void runNow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Host host = Host.get();
        if (!host.permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            response.sendError(403, "Administrators only");
            return;
        }
        String key = request.getParameter("key");
        if (!host.scheduler.jobs.containsKey(key)) {
            response.sendError(404, "No job " + key);
            return;
        }
        host.scheduler.run(key);
        response.setContentType("text/plain");
        response.getWriter().write("ran " + key);
    }
}
