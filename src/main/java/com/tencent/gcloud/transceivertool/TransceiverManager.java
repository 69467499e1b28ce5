package com.tencent.gcloud.transceivertool;

import android.content.Context;
import android.util.Log;

import com.tencent.gcloud.transceivertool.command.AutoTask.AutoInitTask;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TransceiverManager {
    public String openid = "";
    public String version = ConfigConsts.VERSION;
    public String appid = "";
    public String netprottype = "";
    public String netaccesstype = "";
    public String localDns4 = null;
    public String localDns6 = "";
    public String localIp4 = "";
    public String localIp6 = "";
    public String randomUrl = null;
    private Context _context = null;
    private String TAG = ConfigConsts.LOG_TAG;
    /**
     * Tasks stay in this list after they run; only their status field tells whether they are still
     * pending.
     */
    private ArrayList<TNetCommandTask> taskList = new ArrayList<>();
    public String cloudConfigResp = "";
    /**
     * rebuildTaskList reads this as the time, in milliseconds, of the last cloud task query. This
     * class never writes it, so it stays 0 unless other code sets it.
     */
    public long lastQueryTaskCloudTime = 0L;
    public VmpCallback signalPipeCallback = null;
    private Thread mThread = null;
    /**
     * Volatile so that the worker loop sees a false written by stop from another thread.
     */
    private volatile boolean runningFlag = false;

    private TransceiverManager() {
    }

    /**
     * Lazy holder: the single instance is created when TaskManagerInstance is first loaded, and
     * the JVM's class initialisation makes that creation thread-safe.
     */
    public static TransceiverManager getInstance() {
        return TransceiverManager.TaskManagerInstance.INSTANCE;
    }

    /**
     * A second call returns early because _context is already set. A null context, or a null or
     * empty openid or appkey, is rejected with nothing changed. appkey is only logged; appid is
     * taken from the package name.
     */
    public void init(String openid, String appkey, Context context) {
        if (this._context != null) {
            Log.i(this.TAG, "[TransceiverManager.init] repeat init,so quit ");
        } else if (context != null && openid != null && appkey != null && openid.length() != 0 && appkey.length() != 0) {
            this._context = context.getApplicationContext();
            this.openid = openid;
            this.appid = context.getPackageName();
            this.initLogMode();
            ReportBase.getInstance().init(this.openid, this.appid);
            LogUtil.e(this.TAG, String.format("[TransceiverManager.init] openid=%s appid=%s", openid, appkey));
            // Example: package "com.example.game" splits into three parts, so "game" is put in
            // front of the config URL. A two-part name such as "a.b" leaves the URL unchanged.
            String packageName = this.getGamePackageName();
            if (packageName != null && packageName.length() > 1) {
                String[] split = packageName.split("\\.");
                if (split.length > 2) {
                    ConfigConsts.RELEASE_CLOUDCONFIG_URL = String.format("%s%s", split[split.length - 1], ConfigConsts.RELEASE_CLOUDCONFIG_URL);
                }
            }

            // These static fields are rewritten in place, so the prefix must be added only once
            // per process; the repeat-init guard above ensures that.
            ConfigConsts.RELEASE_CLOUDCONFIG_URL = String.format("https://%s", ConfigConsts.RELEASE_CLOUDCONFIG_URL);
            ConfigConsts.RELEASE_LDNS_HOST_URL = String.format("https://%s", ConfigConsts.RELEASE_LDNS_HOST_URL);
            ConfigConsts.RELEASE_V6IP_HOST_URL = String.format("https://%s", ConfigConsts.RELEASE_V6IP_HOST_URL);
            HashMap map = new HashMap();
            // Index -1 means append; this task is what makes the list non-empty, which start
            // requires.
            this.addTaskList(-1, new AutoInitTask("sdk", 0L, "sdk", map));
            LogUtil.i(this.TAG, String.format("[TransceiverManager.init] url=%s,openid=%s,appid=%s,netprottype=%s,netaccesstype=%s", ConfigConsts.RELEASE_CLOUDCONFIG_URL, this.openid, this.appid, this.netprottype, this.netaccesstype));
            LogUtil.i(this.TAG, "[TransceiverManager.init] init over");
        } else {
            Log.e(this.TAG, "[TransceiverManager.init] invalid params");
        }
    }

    /**
     * Scans from the head for the first pending task, runs it and reports its result, and does
     * nothing if none is pending. Because every call scans again from the start, a task that is
     * still pending after executeTask is picked again on the next call.
     */
    private void executeSingleTask() {
        Iterator<TNetCommandTask> iterator = this.taskList.iterator();

        TNetCommandTask task;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            task = iterator.next();
        } while(task.status != TaskStatus.TODO.getKey() && task.status != TaskStatus.DOING.getKey() && task.status != TaskStatus.REDO.getKey());

        task.executeTask();
        task.reportResult();
    }

    private int getUnexecuteTaskNum() {
        int number = 0;
        Iterator<TNetCommandTask> iterator = this.taskList.iterator();

        while(true) {
            TNetCommandTask task;
            do {
                if (!iterator.hasNext()) {
                    return number;
                }

                task = iterator.next();
            } while(task.status != TaskStatus.TODO.getKey() && task.status != TaskStatus.DOING.getKey() && task.status != TaskStatus.REDO.getKey());

            ++number;
        }
    }

    /**
     * Only the first non-null callback is kept; later registrations are logged and ignored.
     */
    public void registerCallback(VmpCallback vmpCallback) {
        if (vmpCallback != null) {
            if (this.signalPipeCallback == null) {
                this.signalPipeCallback = vmpCallback;
                LogUtil.d(this.TAG, "[TransceiverManager.registerCallback] success");
            } else {
                LogUtil.d(this.TAG, "[TransceiverManager.registerCallback] failed,repeat registe");
            }
        } else {
            LogUtil.d(this.TAG, "[TransceiverManager.registerCallback] failed,callback is null");
        }

    }

    /**
     * Appends a fresh AutoInitTask only when no task is pending, the list is within
     * MAX_TASKLIST_SIZE and the minimum query interval has passed. Returns whether a task was
     * added; the worker ignores this result.
     */
    private boolean rebuildTaskList() {
        int unexecuteTaskNum = this.getUnexecuteTaskNum();
        if (unexecuteTaskNum > 0) {
            LogUtil.d(this.TAG, String.format("[TransceiverManager.rebuildTaskList] failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return false;
        } else if (this.taskList.size() > ConfigConsts.MAX_TASKLIST_SIZE) {
            LogUtil.d(this.TAG, String.format("[TransceiverManager.rebuildTaskList] failed, tasklist size(%d) is too long", this.taskList.size()));
            return false;
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: with lastQueryTaskCloudTime at 1000, any current time below 1000 plus
            // MIN_QUERY_TASKCLOUD_INTERVAL is refused. With the default 0, any real clock passes.
            if (getInstance().lastQueryTaskCloudTime + ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL > currentTimeMillis) {
                LogUtil.d(this.TAG, String.format("[TransceiverManager.rebuildTaskList] failed, query too frequently; last is %d, current is %d, min is %d", getInstance().lastQueryTaskCloudTime, currentTimeMillis, ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL));
                return false;
            } else {
                HashMap params = new HashMap();
                this.taskList.add(new AutoInitTask("sdk", 0L, "sdk", params));
                LogUtil.i(this.TAG, "[TransceiverManager.rebuildTaskList] success");
                return true;
            }
        }
    }

    public String getGamePackageName() {
        return this._context == null ? null : this._context.getPackageName();
    }

    public String getExFileDir() {
        return FileUtil.getExFileDir(this._context);
    }

    /**
     * If LogUtil finds the debug file in the external files directory, the log level is switched
     * to 2.
     */
    private void initLogMode() {
        String logfile = FileUtil.getExFileDir(this._context) + "/" + ConfigConsts.DEBUG_LOG_FILE;
        if (LogUtil.checkDebugLogFile(logfile)) {
            LogUtil.d(this.TAG, "[TransceiverManager.checkLogMode]: found log file. logfile path: " + logfile);
            LogUtil.setLevel(2);
        }

    }

    /**
     * The flag is cleared first so the worker loop exits after its current task even if that task
     * ignores the interrupt. mThread is not reset, so a later start checks isAlive instead of
     * null. Returns 0 when there is no thread or it was signalled, and 1 only if an exception is
     * thrown.
     */
    public int stop() {
        this.runningFlag = false;
        if (this.mThread == null) {
            LogUtil.e(this.TAG, "[TransceiverManager.stop] 任务线程并没有被开启");
            return 0;
        } else {
            try {
                if (this.mThread.isAlive()) {
                    this.mThread.interrupt();
                    LogUtil.e(this.TAG, String.format("[TransceiverManager.stop] 任务线程被强制终止,alive:%s,interrupt:%s", this.mThread.isAlive(), this.mThread.isInterrupted()));
                } else {
                    LogUtil.e(this.TAG, "[TransceiverManager.stop] 任务线程已经自动退出");
                }

                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(this.TAG, String.format("[TransceiverManager.stop] 任务线程终止异常:%s", e.toString()));
                return 1;
            }
        }
    }

    /**
     * Needs init to have run, since it checks for a non-empty list and a context. If a live worker
     * already exists, it returns 0 without starting a second one.
     */
    public int start() {
        if (this.mThread != null) {
            LogUtil.e(this.TAG, "[TransceiverManager.start] mThread is not null; mThread.isAlive:" + this.mThread.isAlive());
        } else {
            LogUtil.e(this.TAG, "[TransceiverManager.start] mThread is null");
        }

        if (this.taskList.size() != 0 && this._context != null && this.openid != null && this.appid != null) {
            try {
                if (this.mThread == null || !this.mThread.isAlive()) {
                    this.runningFlag = true;
                    this.mThread = new Thread(new Runnable() {
                        public void run() {
                            // On the first start, init's task is still pending, so this call
                            // refuses and the loop runs that task. After every task has finished,
                            // a later start can queue a new AutoInitTask here.
                            TransceiverManager.getInstance().rebuildTaskList();

                            // The flag is checked before each task, so stop takes effect between
                            // tasks.
                            while(TransceiverManager.this.runningFlag && TransceiverManager.getInstance().getUnexecuteTaskNum() > 0) {
                                TransceiverManager.getInstance().executeSingleTask();
                            }

                        }
                    }, "tranceiver");
                    this.mThread.start();
                    LogUtil.e(this.TAG, "[TransceiverManager.start] 任务线程已经被开启" + this.mThread.getState().toString());
                }

                return 0;
            } catch (Exception e) {
                // Clears the flag so a failed launch does not leave a running state behind.
                this.runningFlag = false;
                LogUtil.e(this.TAG, String.format("[TransceiverManager.start] 任务线程开启出现异常%s", e.toString()));
                return -1;
            }
        } else {
            LogUtil.e(this.TAG, "[TransceiverManager.start] please init first!");
            return -1;
        }
    }

    public Context getAppContext() {
        return this._context;
    }

    /**
     * -1 appends and a positive index inserts at that position; ArrayList throws if the index is
     * greater than the size. Index 0 and other negative values are ignored without adding the
     * task.
     */
    public void addTaskList(int index, TNetCommandTask task) {
        if (index == -1) {
            this.taskList.add(task);
        } else if (index > 0) {
            this.taskList.add(index, task);
        }

    }

    public int getTaskListSize() {
        return this.taskList.size();
    }

    /**
     * Fills the two network fields that init logs; until this is called they stay empty.
     */
    public void refreshNetworkInfo() {
        this.netaccesstype = NetUtil.getNetworkState(this._context);
        this.netprottype = NetUtil.getNetworkProtocol();
    }

    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();

        private TaskManagerInstance() {
        }
    }
}
