/*
 * Keeps a device-bound diagnostics upload pipeline. The constructor creates a random device id and
 * token once, activate binds them to the server with a pasted code, and enable or disable switch
 * uploading. recordCommand buffers command results in a journal file, flushJournal turns it into
 * queued events, and each event is stored as its own atomically written file whose name sorts by
 * creation time. flush drains that queue on one background thread and deletes a file only after
 * the server echoes its eventId. Synchronized methods share the queue and journal with the upload
 * thread, which takes the same lock around each file read and delete.
 */
package com.beldeto.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callers and the network thread update state here, so changed must work when run on either
 * thread.
 */
public final class CloudSync {
    /**
     * Every request path is appended to this origin, and status reports it as url.
     */
    public static final String BASE="https://diagnostics-cloud.example";
    /**
     * Sent unchanged as the consent field of every activation request.
     */
    private static final String CONSENT="diagnostics-2026-11-v2";
    /**
     * Holds deviceId, token, enabled, activated and lastUploadedAt. Writes use commit, so each
     * value is on disk before the next step runs.
     */
    private final SharedPreferences prefs;
    /**
     * journal buffers the current session's command log as one JSON object. queue is a directory
     * holding one JSON file per pending event. changed runs after state changes, on the caller's
     * thread or the network thread.
     */
    private final File journal, queue; private final Runnable changed;
    /**
     * There is only one thread, so uploads and scheduled retries never overlap and each pass sends
     * files in name order.
     */
    private final ScheduledExecutorService network=Executors.newSingleThreadScheduledExecutor();
    /**
     * True while an upload pass is queued or running. flush claims it with compareAndSet, so a
     * second call during a pass returns at once.
     */
    private final AtomicBoolean running=new AtomicBoolean(false);
    /**
     * Volatile because close sets it on the caller's thread while the upload loop checks it
     * between files.
     */
    private volatile boolean closed=false;
    /**
     * failures counts consecutive failed passes and sets the retry delay to min(3600,
     * 2^min(failures,7) * 20) seconds: 1 gives 40 s, 3 gives 160 s, and 7 or more gives 2560 s.
     * Each accepted upload resets it to zero.
     */
    private String sessionId=UUID.randomUUID().toString(); private volatile String lastError=""; private int failures=0;
    /**
     * The id and token are created only when deviceId is absent, so they survive restarts. The
     * token is 32 SecureRandom bytes written as 64 lowercase hex digits, with each byte masked to
     * 0–255. mkdirs runs here so files() and enqueue find the queue directory.
     */
    public CloudSync(Context c, Runnable ui){ prefs=c.getSharedPreferences("carpulse_cloud", Context.MODE_PRIVATE); journal=new File(c.getFilesDir(),"diagnostic_journal.json"); queue=new File(c.getFilesDir(),"diagnostic_queue"); queue.mkdirs(); changed=ui; if(!prefs.contains("deviceId")){byte[] b=new byte[32]; new SecureRandom().nextBytes(b); StringBuilder s=new StringBuilder(); for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255)); prefs.edit().putString("deviceId",UUID.randomUUID().toString()).putString("token",s.toString()).commit();} }
    /**
     * Counts pending files and their total bytes under the lock, so the numbers match what enqueue
     * and disable see. uploading reflects the running flag.
     */
    public synchronized JSONObject status() throws JSONException { File[] q=files(); long b=0;for(File f:q)b+=f.length(); return new JSONObject().put("enabled",prefs.getBoolean("enabled",false)).put("activated",prefs.getBoolean("activated",false)).put("deviceId",prefs.getString("deviceId","")).put("pending",q.length).put("queueBytes",b).put("lastUploadedAt",prefs.getLong("lastUploadedAt",0)).put("lastError",lastError).put("uploading",running.get()).put("url",BASE); }
    /**
     * Not synchronized, and the request runs on the calling thread. The code must be exactly 48
     * lowercase hex characters after trimming, so uppercase input is rejected. The token travels
     * in the body here, while later calls send it as a bearer header. The receipt must report
     * activated and echo this device's id before the flags are stored and queued events start
     * uploading.
     */
    public JSONObject activate(String code, boolean consent) throws Exception { if(!consent)throw new IOException("请先阅读并同意隐私政策"); if(code==null||!code.trim().matches("[a-f0-9]{48}"))throw new IOException("请粘贴完整激活码"); JSONObject b=new JSONObject().put("code",code.trim()).put("consent",CONSENT).put("deviceId",prefs.getString("deviceId","")).put("token",prefs.getString("token","")); JSONObject r=post("/api/activate",b,false); if(!r.optBoolean("activated")||!r.optString("deviceId").equals(prefs.getString("deviceId","")))throw new IOException("激活回执无效，请重试"); prefs.edit().putBoolean("activated",true).putBoolean("enabled",true).commit(); lastError=""; changed.run(); flush(); return status(); }
    /**
     * Only reopens uploading for a device that is already activated. No server call is made apart
     * from the flush it starts.
     */
    public synchronized JSONObject enable() throws Exception { if(!prefs.getBoolean("activated",false))throw new IOException("请先使用激活码绑定设备"); prefs.edit().putBoolean("enabled",true).commit(); lastError=""; flush(); return status(); }
    /**
     * A device that is not activated gets an empty case list without any request. Otherwise the
     * call blocks the caller, and post allows this path a 64 KiB response.
     */
    public JSONObject supportStatus() throws Exception { if(!prefs.getBoolean("activated",false))return new JSONObject().put("cases",new JSONArray()); return post("/api/support/status",new JSONObject(),true); }
    /**
     * Turns off uploading and deletes the journal and every pending event, but leaves activated
     * set so enable works without a new code. A file that cannot be deleted only sets lastError,
     * and the loop continues. A pass that is already sending stops at its next per-file enabled
     * check.
     */
    public synchronized JSONObject disable() throws Exception { prefs.edit().putBoolean("enabled",false).commit(); new AtomicFile(journal).delete(); for(File f:files())if(!f.delete())lastError="部分待传记录未能删除，请重试"; changed.run(); return status(); }
    /**
     * Returns status without queuing when disabled or in demo mode. Adds device info to d itself.
     * It keeps d's sessionId only if that id is 8–100 letters, digits, underscores or hyphens,
     * then wraps d with a fresh eventId. An event over 256 KiB is refused before the queue limits
     * are checked, so a 300 KiB event fails on size alone. Otherwise the event is refused when
     * 1000 files already wait or the total would pass 50 MiB. The file name starts with the
     * millisecond time, so files() returns events oldest first.
     */
    public synchronized JSONObject enqueue(JSONObject d) throws Exception { if(!prefs.getBoolean("enabled",false)||"demo".equals(d.optString("mode")))return status(); d.put("device",new JSONObject().put("model",android.os.Build.MODEL).put("android",android.os.Build.VERSION.RELEASE).put("sdk",android.os.Build.VERSION.SDK_INT)); String s=d.optString("sessionId",UUID.randomUUID().toString()); if(!s.matches("[a-zA-Z0-9_-]{8,100}"))s=UUID.randomUUID().toString(); String eid=UUID.randomUUID().toString(); JSONObject e=new JSONObject().put("eventId",eid).put("sessionId",s).put("diagnostics",d); byte[] b=e.toString().getBytes(StandardCharsets.UTF_8); if(b.length>256*1024){lastError="本次日志超过上传大小限制，请导出完整日志";changed.run();throw new IOException(lastError);} File[] q=files(); long total=0; for(File f:q)total+=f.length(); if(q.length>=1000 || total+b.length>50L*1024*1024){lastError="待传记录空间已满，请联网补传或导出日志";changed.run();throw new IOException(lastError);} AtomicFile out=new AtomicFile(new File(queue,System.currentTimeMillis()+"-"+eid+".json")); FileOutputStream o=null; try{o=out.startWrite(); o.write(b); out.finishWrite(o);}catch(Exception x){if(o!=null)out.failWrite(o);throw x;} changed.run(); flush(); return status(); }
    /**
     * listFiles returns null when the directory cannot be read, which gives an empty array here.
     * The .json filter skips AtomicFile's temporary and backup files, and name order is creation
     * order.
     */
    private File[] files(){File[] f=queue.listFiles((d,n)->n.endsWith(".json"));if(f==null)return new File[0];Arrays.sort(f,Comparator.comparing(File::getName));return f;}
    // Uploads queued events oldest first; after a failure, retries with exponential backoff capped at one hour.
    // Events queued during a pass go in the next pass.
    public void flush(){ if(closed||!prefs.getBoolean("enabled",false)||!running.compareAndSet(false,true))return; network.execute(()->{boolean reschedule=false;try{for(File f:files()){ if(closed||!prefs.getBoolean("enabled",false))break; JSONObject x; synchronized(CloudSync.this){ if(!f.exists())continue; x=new JSONObject(new String(new AtomicFile(f).readFully(),StandardCharsets.UTF_8)); } JSONObject r=post("/api/ingest",x,true); if(!r.optBoolean("accepted")||!r.optString("eventId").equals(x.optString("eventId")))throw new IOException("服务器回执不匹配，记录已保留"); synchronized(CloudSync.this){ if(f.exists()&&!f.delete())throw new IOException("已收到回执，但本机队列未能清理"); prefs.edit().putLong("lastUploadedAt",System.currentTimeMillis()).commit(); } failures=0; lastError=""; changed.run(); }}catch(Exception e){lastError=e.getMessage()==null?"同步失败，记录已保留":e.getMessage();failures++;reschedule=true;}finally{running.set(false);changed.run();if(reschedule&&!closed&&prefs.getBoolean("enabled",false)){long delay=Math.min(3600,(1L<<Math.min(failures,7))*20);network.schedule(CloudSync.this::flush,delay,TimeUnit.SECONDS);}else if(!closed&&files().length>0)flush();}});}
    /**
     * Redirects are not followed, and any 3xx becomes an error. For codes of 400 and up the body
     * comes from the error stream. Reading stops with an error once the body would pass 16 KiB, or
     * 64 KiB for the support status path: with full 2048-byte reads, a 20000-byte ingest reply
     * fails on the ninth read. A non-JSON body throws, and so does a non-2xx code, using the
     * server's error field when present. The connection is always disconnected.
     */
    private JSONObject post(String path,JSONObject body,boolean tokenNeeded)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(BASE+path).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Accept","application/json");c.setRequestProperty("User-Agent","CarPulse/0.6.3");if(tokenNeeded)c.setRequestProperty("Authorization","Bearer "+prefs.getString("token",""));try{byte[] b=body.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(b.length);try(OutputStream o=c.getOutputStream()){o.write(b);}int code=c.getResponseCode();InputStream in=code<400?c.getInputStream():c.getErrorStream();ByteArrayOutputStream out=new ByteArrayOutputStream();if(in!=null)try(InputStream i=in){byte[] t=new byte[2048];int n;while((n=i.read(t))!=-1){if(out.size()+n>("/api/support/status".equals(path)?65536:16384))throw new IOException("服务器响应异常，记录已保留");out.write(t,0,n);}}if(code>=300&&code<400)throw new IOException("云端需要重新配置访问，记录已保留");JSONObject r;try{r=new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));}catch(Exception x){throw new IOException("服务器未返回有效回执，记录已保留");}if(code<200||code>=300)throw new IOException(r.optString("error","同步失败，记录已保留"));return r;}finally{c.disconnect();}}
    /**
     * Queues the previous journal before switching ids, so new commands start a fresh journal. If
     * queuing fails, the journal stays and later entries join it under its stored sessionId. A
     * null or invalid id is replaced by a random UUID.
     */
    public synchronized void beginSession(String id){try{flushJournal();}catch(Exception e){lastError="上次诊断记录仍待保存";}sessionId=id==null||!id.matches("[a-zA-Z0-9_-]{8,100}")?UUID.randomUUID().toString():id;}
    // Responses of VIN-returning commands are masked before being journaled.
    public synchronized void recordCommand(String cmd,String response,String error,long ms){ if(!prefs.getBoolean("enabled",false))return; try{ if(journal.length()>16384)flushJournal(); JSONObject j; if(journal.exists())j=new JSONObject(new String(new AtomicFile(journal).readFully(),StandardCharsets.UTF_8)); else j=new JSONObject().put("sessionId",sessionId).put("version","0.6.3").put("build","carpulse-063-brand-r1").put("mode","real").put("stage","reading").put("reason","command_batch").put("createdAt",Instant.now().toString()).put("log",new JSONArray()); boolean sensitive=("0902".equals(cmd)||"22F802".equals(cmd)); j.getJSONArray("log").put(new JSONObject().put("at",Instant.now().toString()).put("command",cmd).put("elapsedMs",ms).put("response",sensitive?"[VIN omitted]":response).put("error",error)); AtomicFile a=new AtomicFile(journal); FileOutputStream o=null; try{o=a.startWrite();o.write(j.toString().getBytes(StandardCharsets.UTF_8));a.finishWrite(o);}catch(Exception x){if(o!=null)a.failWrite(o);throw x;} if(j.getJSONArray("log").length()>=30||journal.length()>16384)flushJournal(); }catch(Exception e){if(!lastError.equals(e.getMessage()))lastError="诊断日志写入失败，请检查手机存储空间";changed.run();}}
    /**
     * recordCommand calls this at 30 entries or over 16 KiB. The journal is deleted only after
     * enqueue succeeds, so a full queue leaves it for later, and recordCommand adds nothing to it
     * past 16 KiB.
     */
    public synchronized void flushJournal() throws Exception{ if(!journal.exists()||!prefs.getBoolean("enabled",false))return; enqueue(new JSONObject(new String(new AtomicFile(journal).readFully(),StandardCharsets.UTF_8))); new AtomicFile(journal).delete(); }
    /**
     * Queuing the journal first makes its events sort ahead of the crash. Only the class name and
     * up to 12 com.beldeto frames are sent, never the message. All errors are swallowed, so this
     * cannot throw again.
     */
    public void captureCrash(Throwable t){ try{ flushJournal(); if(!prefs.getBoolean("enabled",false))return; StringBuilder s=new StringBuilder(t.getClass().getName()); int n=0; for(StackTraceElement e:t.getStackTrace())if(e.getClassName().startsWith("com.beldeto")){ if(n++<12)s.append("\n").append(e.toString()); } enqueue(new JSONObject().put("version","0.6.3").put("stage","app_error").put("reason","native_crash").put("mode","real").put("createdAt",Instant.now().toString()).put("log",new JSONArray()).put("appErrors",new JSONArray().put(new JSONObject().put("type","native_crash").put("message",s.toString())))); }catch(Exception ignored){} }
    /**
     * Failures while queuing the journal are ignored, so shutdown still happens. Setting closed
     * before shutdownNow makes later flush calls return instead of submitting to a stopped
     * executor. shutdownNow interrupts any pass and drops scheduled retries, and unsent files stay
     * on disk.
     */
    public void close(){try{flushJournal();}catch(Exception ignored){} closed=true;network.shutdownNow();}
}
