/*
 * Runs a foreground service that shares the phone's location for one trip with a server. A start
 * intent must carry the current command generation, and it becomes a Session. Location callbacks
 * on the main looper turn each acceptable, newer fix into a JSON body, which is held as the single
 * pending Point. A daemon uploader thread posts only that latest point, with a 2-second tick and
 * backoff on failures. A 5-second main-thread watchdog checks expiry, permissions and providers,
 * and resubscribes as needed. Status is shared through a static Bundle under STATE_LOCK, and
 * finish tears everything down and can post a stop message.
 */
package com.dalvovia.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Implements LocationListener so the wrapper listener from subscribe, the one-shot requests and
 * the last-known replay all funnel into these callbacks; the service itself is never passed to
 * requestLocationUpdates here.
 */
public class SchoolBusLocationService extends Service implements LocationListener {
    public static final String ACTION_START="com.atcodex.school.BUS_LOCATION_START";
    public static final String ACTION_STOP="com.atcodex.school.BUS_LOCATION_STOP";
    private static final String CHANNEL="school_bus_location";
    private static final int NOTIFICATION_ID=24061;
    /**
     * Generation counter: a start is honoured only if its "generation" extra still equals this
     * value, so any later newCommand, cancel, stop or finish makes older requests and sessions
     * non-current.
     */
    private static final AtomicLong COMMAND=new AtomicLong();
    private static final Object STATE_LOCK=new Object();
    /**
     * Status snapshot: every read and write holds STATE_LOCK, and status() hands out a copy;
     * latest is also replaced under this lock so "pendingPosition" stays in step with it.
     */
    private static final Bundle STATE=new Bundle();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this service; cancel
     * uses it to reach a running service from static code.
     */
    private static volatile SchoolBusLocationService instance;

    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while the session read at run time is still current, so
     * removeCallbacks in finish or a generation bump ends the chain.
     */
    private final Runnable watchdog=new Runnable(){@Override public void run(){Session s=active;if(current(s)){maintainLocation(s);if(current(s))main.postDelayed(this,5_000L);}}};
    /**
     * At most one pending getCurrentLocation request per provider, so repeated boosts do not
     * stack.
     */
    private final Map<String,CancellationSignal> oneShots=new HashMap<>();
    /**
     * Providers whose requestLocationUpdates call succeeded; observedProviders is the enabled set
     * at subscribe time, compared by the watchdog to detect changes.
     */
    private final List<String> subscribedProviders=new ArrayList<>();
    private final List<String> observedProviders=new ArrayList<>();
    /**
     * active is null when idle and is volatile because the uploader thread reads it; connection
     * exposes the in-flight upload so finish can disconnect it from the main thread.
     */
    private volatile Session active; private volatile HttpURLConnection connection;
    private LocationManager locations;
    private LocationListener registrationListener;
    private ScheduledExecutorService uploader;
    /**
     * Elapsed-clock milliseconds, where zero means no fix yet or nothing sent yet.
     */
    private volatile long lastFixElapsed,lastSentElapsed,startedElapsed;
    /**
     * newestRecorded is the wall time of the last accepted fix, used to drop older or repeated
     * fixes; nextAttemptElapsed gates the uploader; registrationEpoch invalidates callbacks from
     * earlier subscriptions.
     */
    private long newestRecorded,nextSequence,nextAttemptElapsed,subscribedElapsed,registrationEpoch,boostElapsed;
    /**
     * True after a fast 2-second subscription; the watchdog resubscribes at 10 seconds once fixes
     * are fresh again.
     */
    private boolean recovering;
    /**
     * failures counts consecutive upload failures for the retry delay and is reset by any parsed
     * server reply.
     */
    private int startId,failures;
    /**
     * Holds only the newest unsent fix; each new fix replaces it, so superseded fixes are never
     * uploaded.
     */
    private volatile Point latest;

    public static long newCommand(){return COMMAND.incrementAndGet();}
    public static boolean commandCurrent(long generation){return COMMAND.get()==generation;}
    public static boolean isRunning(){synchronized(STATE_LOCK){return STATE.getBoolean("running");}}
    public static Bundle status(){synchronized(STATE_LOCK){return new Bundle(STATE);}}

    /**
     * Checks GPS, network and fused in that order and keeps those present and enabled; a provider
     * that throws is skipped, and a missing LocationManager gives an empty list.
     */
    public static List<String> enabledProviders(Context context){
        List<String> providers=new ArrayList<>();
        LocationManager m=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(m==null)return providers;
        for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER,LocationManager.FUSED_PROVIDER}){
            try{if(m.getAllProviders().contains(provider)&&m.isProviderEnabled(provider))providers.add(provider);}catch(Exception ignored){}
        }
        return providers;
    }

    /**
     * On Android P and later, the system switch must be on; then at least one of the three
     * providers must be enabled.
     */
    public static boolean locationEnabled(Context context){
        LocationManager m=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(m==null)return false;
        try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&!m.isLocationEnabled())return false;}catch(Exception e){return false;}
        return !enabledProviders(context).isEmpty();
    }

    /**
     * The generation is bumped first, so a start still in flight is refused even before it reaches
     * onStartCommand. Teardown runs on the main thread, directly or posted, because finish touches
     * main-thread state.
     */
    public static void cancel(Context context){
        newCommand();
        SchoolBusLocationService running=instance;
        if(running!=null){
            if(Looper.myLooper()==Looper.getMainLooper())running.finish("","",true);
            else running.main.post(()->running.finish("","",true));
            return;
        }
        // With no live instance, only the shared status is reset before stopService.
        synchronized(STATE_LOCK){STATE.clear();STATE.putBoolean("running",false);}
        context.stopService(new Intent(context,SchoolBusLocationService.class));
    }

    public static void ensureChannel(Context context){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)return;
        // Below Android O there are no channels; on O and later the channel must exist before
        // startForeground uses it.
        NotificationChannel channel=new NotificationChannel(CHANNEL,"مشاركة موقع باص المدرسة",NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("إشعار ظاهر أثناء مشاركة موقع الباص، مع زر لإيقاف المشاركة.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Reports false if the app's notifications are off, POST_NOTIFICATIONS is denied on Android
     * 13+, or the channel's importance is NONE; a channel that does not exist yet counts as
     * visible.
     */
    public static boolean notificationsVisible(Context context){
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        if(manager==null||!manager.areNotificationsEnabled())return false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel=manager.getNotificationChannel(CHANNEL);
            if(channel!=null&&channel.getImportance()==NotificationManager.IMPORTANCE_NONE)return false;
        }
        return true;
    }

    @Override public void onCreate(){super.onCreate();instance=this;}
    @Override public int onStartCommand(Intent intent,int flags,int id){
        // Kept for stopSelf(startId) in finish, which stops the service only if no later start has
        // arrived.
        startId=id;
        // A null intent (system restart) or a stop action ends any session and tells the server it
        // stopped.
        if(intent==null||ACTION_STOP.equals(intent.getAction())){newCommand();finish("","",true);return START_NOT_STICKY;}
        // An unknown action with no session leaves STATE untouched, because finish resets it only
        // for a session or a non-empty message.
        if(!ACTION_START.equals(intent.getAction())){finish("","",false);return START_NOT_STICKY;}
        ResultReceiver receiver=intent.getParcelableExtra("receiver");
        long generation=intent.getLongExtra("generation",-1L);
        // A generation mismatch means a cancel came after this request. stopSelf runs only if
        // nothing is active, so a live session is not stopped.
        if(!commandCurrent(generation)){respond(receiver,false,"START_CANCELLED","تم إلغاء طلب مشاركة الموقع.");intent.removeExtra("token");intent.removeExtra("receiver");if(active==null)stopSelf(id);return START_NOT_STICKY;}
        // A second start is refused and leaves the running session untouched.
        if(active!=null){respond(receiver,false,"ALREADY_RUNNING","البث يعمل بالفعل.");intent.removeExtra("token");intent.removeExtra("receiver");return START_NOT_STICKY;}
        try{
            // Validation inside Session can throw; since its messages are not the three check
            // codes, such failures report START_FAILED.
            Session session=new Session(intent);
            if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)throw new IllegalStateException("PRECISE_LOCATION_REQUIRED");
            ensureChannel(this);
            if(!notificationsVisible(this))throw new IllegalStateException("NOTIFICATIONS_REQUIRED");
            locations=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(locations==null||!locationEnabled(this))throw new IllegalStateException("LOCATION_DISABLED");
            Notification notification=notification();
            // Foreground starts before active is set; on Android Q+ it declares the location
            // service type.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(NOTIFICATION_ID,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);else startForeground(NOTIFICATION_ID,notification);
            active=session;
            // Per-session counters restart, so sequence numbers begin again at 1.
            newestRecorded=0;nextSequence=0;failures=0;nextAttemptElapsed=0;latest=null;lastFixElapsed=0;lastSentElapsed=0;startedElapsed=SystemClock.elapsedRealtime();
            synchronized(STATE_LOCK){STATE.clear();STATE.putBoolean("running",true);STATE.putLong("tripId",session.tripId);STATE.putString("lastError","جارٍ تحديد موقع الهاتف. ستبدأ المشاركة عند وصول قراءة دقيقة.");STATE.putString("lastErrorCode","WAITING_FOR_GPS");STATE.putString("acquisitionState","acquiring");STATE.putString("waitingSince",SchoolBusLocationPolicy.iso(System.currentTimeMillis()));}
            // A fresh subscription uses the 2-second interval and a one-shot boost.
            subscribe(session,true);
            main.postDelayed(watchdog,5_000L);
            uploader=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"school-bus-uploader");t.setDaemon(true);return t;});
            // The first tick runs at once, then 2 seconds after each tick ends, so a slow upload
            // never overlaps the next one.
            uploader.scheduleWithFixedDelay(this::tickSafely,0,2,TimeUnit.SECONDS);
            respond(receiver,true,"","");
        }catch(Exception e){
            // The code of one of the checks above becomes the error code. Anything else, such as
            // a platform IllegalStateException from startForeground, is START_FAILED.
            String code=e instanceof IllegalStateException&&Arrays.asList("PRECISE_LOCATION_REQUIRED","NOTIFICATIONS_REQUIRED","LOCATION_DISABLED").contains(e.getMessage())?e.getMessage():"START_FAILED";
            String message="LOCATION_DISABLED".equals(code)?"فعّل خدمة الموقع في الهاتف ثم أعد بدء البث.":"NOTIFICATIONS_REQUIRED".equals(code)?"فعّل إشعارات مشاركة موقع الباص.":"PRECISE_LOCATION_REQUIRED".equals(code)?"اسمح بالموقع الدقيق ثم أعد بدء البث.":"تعذر تشغيل مشاركة الموقع على هذا الهاتف.";
            // finish runs before the reply, and the server is not told to stop.
            finish(code,message,false);
            respond(receiver,false,code,message);
        }finally{
            intent.removeExtra("token");
            intent.removeExtra("receiver");
        }
        return START_NOT_STICKY;
    }
    /**
     * Sends result code 1 on success and 0 on failure, with code and message in the bundle; a null
     * receiver is ignored.
     */
    private static void respond(ResultReceiver receiver,boolean ok,String code,String message){if(receiver==null)return;Bundle b=new Bundle();b.putString("code",code);b.putString("message",message);receiver.send(ok?1:0,b);}

    private Notification notification(){
        // Distinct request codes keep the stop and open PendingIntents from replacing each other.
        PendingIntent stop=PendingIntent.getService(this,NOTIFICATION_ID+1,new Intent(this,SchoolBusLocationService.class).setAction(ACTION_STOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open=PendingIntent.getActivity(this,NOTIFICATION_ID+2,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
        return b.setContentTitle("مشاركة موقع الباص").setContentText("خدمة المشاركة نشطة. افتح التطبيق لمعرفة حالة الإشارة والإرسال، أو اضغط إيقاف.").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,"إيقاف المشاركة",stop).build()).build();
    }

    /**
     * Both checks are needed: cancel bumps the generation before finish clears active, so a
     * session can be active yet no longer current.
     */
    private boolean current(Session session){return session!=null&&session==active&&commandCurrent(session.generation);}

    /**
     * Main-thread only, since oneShots and the provider lists are plain collections.
     */
    private void cancelSubscriptions(){
        // Bumping the epoch makes callbacks from older registrations ignore themselves.
        registrationEpoch++;
        if(locations!=null&&registrationListener!=null){try{locations.removeUpdates(registrationListener);}catch(Exception ignored){}}
        registrationListener=null;
        subscribedProviders.clear();observedProviders.clear();
        for(CancellationSignal signal:oneShots.values())signal.cancel();
        oneShots.clear();
    }

    /**
     * freshEpoch chooses the 2-second versus 10-second minimum interval and whether to boost;
     * distance filtering is off.
     */
    private void subscribe(Session session,boolean freshEpoch){
        if(!current(session)||locations==null)return;
        cancelSubscriptions();
        final long epoch=registrationEpoch;
        recovering=freshEpoch;
        subscribedElapsed=SystemClock.elapsedRealtime();
        // Recorded even for providers that later fail to register, so the watchdog's comparison
        // with enabledProviders does not keep firing.
        observedProviders.addAll(enabledProviders(this));
        registrationListener=new LocationListener(){
            @Override public void onLocationChanged(Location location){if(current(session)&&epoch==registrationEpoch)SchoolBusLocationService.this.onLocationChanged(location);}
            @Override public void onProviderEnabled(String provider){if(current(session)&&epoch==registrationEpoch)SchoolBusLocationService.this.onProviderEnabled(provider);}
            @Override public void onProviderDisabled(String provider){if(current(session)&&epoch==registrationEpoch)SchoolBusLocationService.this.onProviderDisabled(provider);}
            @Override public void onStatusChanged(String provider,int status,Bundle ignored){}
        };
        Location newest=null;
        for(String provider:observedProviders){
            try{
                locations.requestLocationUpdates(provider,freshEpoch?2_000L:10_000L,0f,registrationListener,Looper.getMainLooper());
                subscribedProviders.add(provider);
                Location last=locations.getLastKnownLocation(provider);
                // Picks the newest acceptable last-known fix, with ties broken by smaller accuracy
                // radius; for two fixes at the same time with accuracies 12 and 5, the one with 5
                // wins.
                if(acceptable(last)&&(newest==null||last.getTime()>newest.getTime()||last.getTime()==newest.getTime()&&last.getAccuracy()<newest.getAccuracy()))newest=last;
            }catch(Exception ignored){}
        }
        // Replayed through onLocationChanged so it passes the same freshness and ordering checks.
        if(newest!=null)onLocationChanged(newest);
        if(freshEpoch)boostLocation(session);
        // The watchdog later resubscribes when the provider set changes or when no fix arrives for
        // two minutes.
        if(subscribedProviders.isEmpty())error(session,"LOCATION_UNAVAILABLE","تعذر الاتصال بمصادر الموقع. ستتم إعادة المحاولة تلقائيًا.");
    }

    private void boostLocation(Session session){
        // Stamped even below Android R, so the watchdog's 30-second spacing between boosts still
        // applies.
        boostElapsed=SystemClock.elapsedRealtime();
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R||!current(session))return;
        final long epoch=registrationEpoch;
        for(String provider:subscribedProviders){
            if(oneShots.containsKey(provider))continue;
            CancellationSignal signal=new CancellationSignal();
            oneShots.put(provider,signal);
            try{
                // The executor posts to the main handler, so the result runs on the main thread
                // like the other callbacks.
                locations.getCurrentLocation(provider,signal,command->main.post(command),location->{
                    if(current(session)&&epoch==registrationEpoch&&!signal.isCanceled()&&location!=null)SchoolBusLocationService.this.onLocationChanged(location);
                });
                // Give up on the one-shot request after 20 seconds.
                main.postDelayed(()->{if(oneShots.get(provider)==signal){oneShots.remove(provider);signal.cancel();}},20_000L);
            }catch(Exception ignored){oneShots.remove(provider);signal.cancel();}
        }
    }

    /**
     * Rejects null, mock, or accuracy-less fixes, then applies SchoolBusLocationPolicy's
     * elapsed-time and coordinate checks.
     */
    private boolean acceptable(Location location){return location!=null&&!location.isFromMockProvider()&&location.hasAccuracy()&&SchoolBusLocationPolicy.validElapsedFix(location.getElapsedRealtimeNanos(),SystemClock.elapsedRealtimeNanos())&&SchoolBusLocationPolicy.validFix(location.getLatitude(),location.getLongitude(),location.getAccuracy(),location.getTime(),System.currentTimeMillis());}

    private void maintainLocation(Session session){
        if(!current(session))return;
        // Expiry and revoked permissions end the session and notify the server.
        if(session.expired()){finish("TOKEN_EXPIRED","انتهى إذن مشاركة الموقع. ابدأ البث مجددًا.",true);return;}
        if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED||!notificationsVisible(this)){finish("PERMISSION_REVOKED","تم إيقاف البث لأن إذن الموقع أو الإشعارات أُلغي.",true);return;}
        boolean enabled=locationEnabled(this);
        long now=SystemClock.elapsedRealtime();
        if(!enabled){
            // With location off, subscriptions are dropped and the last fix is forgotten, so
            // recovery starts from scratch.
            if(!subscribedProviders.isEmpty())cancelSubscriptions();
            lastFixElapsed=0;
            synchronized(STATE_LOCK){latest=null;STATE.putBoolean("pendingPosition",false);}
            error(session,"LOCATION_DISABLED","خدمة الموقع مغلقة. فعّلها لاستئناف المشاركة تلقائيًا.");
        }else{
            List<String> providers=enabledProviders(this);
            // Stale means no fix yet, or the last fix is over 30 seconds old.
            boolean stale=lastFixElapsed<=0||now-lastFixElapsed>30_000L;
            // Resubscribe when providers change, when no fix arrives for two minutes, or to leave fast recovery once fixes resume.
            if(providers.equals(observedProviders)&&(!stale||now-subscribedElapsed<120_000L)&&(stale||!recovering)){
                if(stale&&now-boostElapsed>=30_000L)boostLocation(session);
            }else subscribe(session,stale);
            // Reported when there is no fix 30 seconds after start, or the last fix is more than
            // 60 seconds old.
            if(lastFixElapsed<=0&&now-startedElapsed>=30_000L||lastFixElapsed>0&&now-lastFixElapsed>60_000L)error(session,"GPS_STALE","الإشارة ضعيفة. جارٍ إعادة البحث تلقائيًا؛ قرّب الهاتف من نافذة الباص.");
        }
        refreshState(session,enabled);
    }
    private void refreshState(Session session,boolean enabled){
        synchronized(STATE_LOCK){
            // A finished session must not overwrite the idle or error state that finish wrote.
            if(!current(session))return;
            STATE.putString("acquisitionState",SchoolBusLocationPolicy.acquisitionState(true,enabled,startedElapsed,lastFixElapsed,lastSentElapsed,latest!=null,STATE.getString("lastErrorCode"),SystemClock.elapsedRealtime()));
        }
    }

    @Override public void onLocationChanged(Location location){
        Session session=active;
        if(!current(session))return;
        if(session.expired()){finish("TOKEN_EXPIRED","انتهى إذن مشاركة الموقع. ابدأ البث مجددًا من شاشة الرحلة.",true);return;}
        // Fixes are dropped silently while location is off; the watchdog reports that state.
        if(!locationEnabled(this))return;
        if(!acceptable(location)){
            // A bad reading is reported only if no good fix came in the last 60 seconds, so a
            // stray one does not override a healthy status.
            if(lastFixElapsed<=0||SystemClock.elapsedRealtime()-lastFixElapsed>60_000L)error(session,"INVALID_GPS","إشارة الموقع غير دقيقة أو قديمة. جارٍ البحث عن قراءة صالحة.");
            return;
        }
        // Drops fixes that are not newer by wall time, such as the same fix from several providers
        // or a replayed last-known fix.
        if(location.getTime()<=newestRecorded)return;
        try{
            JSONObject body=new JSONObject();
            body.put("trip_id",session.tripId);
            body.put("latitude",location.getLatitude());
            body.put("longitude",location.getLongitude());
            body.put("accuracy",location.getAccuracy());
            body.put("recorded_at",SchoolBusLocationPolicy.iso(location.getTime()));
            // Counts every accepted fix, so uploaded sequences skip numbers when a fix is replaced
            // before sending.
            body.put("sequence",++nextSequence);
            if(location.hasSpeed()&&Float.isFinite(location.getSpeed())&&location.getSpeed()>=0)body.put("speed",location.getSpeed());
            // Heading is sent only when it is finite and in the range 0 up to but not including
            // 360.
            if(location.hasBearing()&&Float.isFinite(location.getBearing())&&location.getBearing()>=0&&location.getBearing()<360)body.put("heading",location.getBearing());
            newestRecorded=location.getTime();
            // Nanoseconds to milliseconds; for example, 5_000_000_000 becomes 5000.
            lastFixElapsed=location.getElapsedRealtimeNanos()/1_000_000L;
            synchronized(STATE_LOCK){
                latest=new Point(body.toString(),location.getTime(),location.getElapsedRealtimeNanos());
                STATE.putString("lastRecordedAt",SchoolBusLocationPolicy.iso(location.getTime()));
                STATE.putString("provider",location.getProvider());
                STATE.putFloat("lastAccuracy",location.getAccuracy());
                STATE.putBoolean("pendingPosition",true);
                String error=STATE.getString("lastErrorCode");
                // Only acquisition errors are cleared; network and server errors stay until an
                // upload gets a reply.
                if("WAITING_FOR_GPS".equals(error)||"INVALID_GPS".equals(error)||"GPS_STALE".equals(error)||"LOCATION_DISABLED".equals(error)||"LOCATION_UNAVAILABLE".equals(error)||"FIX_REJECTED".equals(error)){
                    STATE.remove("lastError");STATE.remove("lastErrorCode");
                }
            }
            refreshState(session,true);
        }catch(Exception e){error(session,"INVALID_GPS","تعذر تجهيز قراءة الموقع الحالية.");}
    }
    /**
     * Provider changes are posted to maintainLocation for the session that was active when the
     * callback arrived.
     */
    @Override public void onProviderDisabled(String provider){Session session=active;main.post(()->{if(current(session))maintainLocation(session);});}
    @Override public void onProviderEnabled(String provider){Session session=active;main.post(()->{if(current(session))maintainLocation(session);});}
    @Override public void onStatusChanged(String provider,int status,Bundle extras){}

    private void tickSafely(){
        Session session=active;
        // Exceptions are caught here so the scheduled task keeps running; the failure count sets
        // the next retry time through SchoolBusLocationPolicy.retryDelay.
        try{tick(session);}catch(Exception e){if(current(session)){failures++;nextAttemptElapsed=SystemClock.elapsedRealtime()+SchoolBusLocationPolicy.retryDelay(failures);error(session,"NETWORK_UNAVAILABLE","تعذر إرسال الموقع. ستُرسل أحدث قراءة فقط عند عودة الاتصال.");}}
    }
    /**
     * Runs on the uploader thread; anything that ends the session is posted to the main thread.
     */
    private void tick(Session session)throws Exception{
        if(session==null)return;
        // Covers a generation bump from cancel or newCommand: the service finishes on the main
        // thread if this session is still active.
        if(!current(session)){main.post(()->{if(active==session)finish("","",true);});return;}
        if(session.expired()){terminal(session,"TOKEN_EXPIRED","انتهى إذن مشاركة الموقع. ابدأ البث مجددًا.");return;}
        if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED||!notificationsVisible(this)){terminal(session,"PERMISSION_REVOKED","تم إيقاف البث لأن إذن الموقع أو الإشعارات أُلغي.");return;}
        if(!locationEnabled(this)){main.post(()->{if(current(session))maintainLocation(session);});return;}
        Point point=latest;
        if(point==null||SystemClock.elapsedRealtime()<nextAttemptElapsed)return;
        // A point whose wall time is over 60 seconds old is dropped instead of sent.
        if(System.currentTimeMillis()-point.recordedAt>60_000L||!SchoolBusLocationPolicy.validElapsedFix(point.elapsedNanos,SystemClock.elapsedRealtimeNanos())){clearPoint(session,point);error(session,"GPS_STALE","آخر قراءة للموقع قديمة. بانتظار قراءة GPS جديدة.");return;}
        // Set before sending, so a success waits at least 10 seconds before the next upload; on
        // failure tickSafely overwrites it with the retry delay.
        nextAttemptElapsed=SystemClock.elapsedRealtime()+10_000L;
        PowerManager.WakeLock wake=shortWakeLock();
        HttpURLConnection next=null;
        try{
            next=open(session);
            // Published so finish can disconnect a blocked upload.
            connection=next;
            if(!current(session)||session.expired())return;
            byte[] data=point.body.getBytes(StandardCharsets.UTF_8);
            next.setFixedLengthStreamingMode(data.length);
            try(OutputStream output=next.getOutputStream()){output.write(data);}
            int code=next.getResponseCode();
            if(!current(session))return;
            // 401, 403 and 410 end the session, as do redirects and 404 below.
            if(code==HttpURLConnection.HTTP_UNAUTHORIZED||code==HttpURLConnection.HTTP_FORBIDDEN||code==HttpURLConnection.HTTP_GONE){terminal(session,"BROADCAST_REVOKED","توقف البث: انتهت الرحلة أو أُلغي إذن هذا الجهاز. راجع شاشة الرحلة.");return;}
            if(code>=300&&code<400){terminal(session,"REDIRECT_REFUSED","توقف البث لأن عنوان الخادم يحاول إعادة التوجيه. صحّح عنوان المدرسة.");return;}
            if(code==HttpURLConnection.HTTP_NOT_FOUND){terminal(session,"TRACKING_UNAVAILABLE","خادم المدرسة لا يدعم استقبال الموقع بهذا العنوان.");return;}
            // Rate limiting and server errors throw so tickSafely backs off and keeps the point
            // for the retry.
            if(code==429||code>=500)throw new IOException("retry");
            // Any other non-2xx drops this point and waits for a newer fix.
            if(code<200||code>=300){clearPoint(session,point);error(session,"FIX_REJECTED","لم يعتمد الخادم قراءة الموقع الحالية. بانتظار قراءة جديدة.");return;}
            JSONObject response=new JSONObject(readSmall(next.getInputStream()));
            if(!response.has("accepted")||!(response.get("accepted") instanceof Boolean))throw new IOException("invalid response");
            // clearPoint only clears the point if it is still the same object, so a fix that
            // arrived during the upload stays pending.
            clearPoint(session,point);failures=0;
            synchronized(STATE_LOCK){
                if(!current(session))return;
                if(response.getBoolean("accepted")){lastSentElapsed=SystemClock.elapsedRealtime();STATE.putString("lastSentAt",SchoolBusLocationPolicy.iso(System.currentTimeMillis()));STATE.remove("lastError");STATE.remove("lastErrorCode");}
                else{STATE.putString("lastError","لم يعتمد الخادم قراءة الموقع الحالية. بانتظار قراءة جديدة.");STATE.putString("lastErrorCode","FIX_REJECTED");}
            }
            refreshState(session,locationEnabled(this));
        }finally{if(next!=null)next.disconnect();if(connection==next)connection=null;if(wake!=null&&wake.isHeld())wake.release();}
    }
    /**
     * Redirects are not followed, timeouts are 8 seconds, and HTTPS connections go through
     * SchoolNetworkTrust.configure before the bearer token is attached.
     */
    private HttpURLConnection open(Session session)throws Exception{HttpURLConnection c=(HttpURLConnection)session.endpoint.toURL().openConnection();if(c instanceof HttpsURLConnection)SchoolNetworkTrust.configure(this,(HttpsURLConnection)c);c.setInstanceFollowRedirects(false);c.setConnectTimeout(8_000);c.setReadTimeout(8_000);c.setUseCaches(false);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Authorization","Bearer "+session.token);c.setRequestProperty("Content-Type","application/json; charset=UTF-8");c.setRequestProperty("Accept","application/json");c.setRequestProperty("Cache-Control","no-store");return c;}
    /**
     * Caps the body at 4096 bytes; for example, 4000 bytes followed by a 512-byte read gives 4512
     * and throws.
     */
    private String readSmall(InputStream input)throws Exception{try(InputStream in=input;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[512];int n;while((n=in.read(b))!=-1){if(out.size()+n>4096)throw new IOException("response too large");out.write(b,0,n);}return out.toString("UTF-8");}}
    /**
     * Non-reference-counted, and it times out after 20 seconds; null if the wake lock cannot be
     * created.
     */
    private PowerManager.WakeLock shortWakeLock(){try{PowerManager.WakeLock wake=((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ATCODEXSCHOOL:BusUpload");wake.setReferenceCounted(false);wake.acquire(20_000L);return wake;}catch(Exception ignored){return null;}}
    private void clearPoint(Session session,Point sent){synchronized(STATE_LOCK){if(current(session)&&latest==sent){latest=null;STATE.putBoolean("pendingPosition",false);}}}
    /**
     * Location counts as enabled for the state calculation unless the code is LOCATION_DISABLED.
     */
    private void error(Session session,String code,String message){synchronized(STATE_LOCK){if(!current(session))return;STATE.putString("lastError",message);STATE.putString("lastErrorCode",code);STATE.putString("acquisitionState",SchoolBusLocationPolicy.acquisitionState(true,!"LOCATION_DISABLED".equals(code),startedElapsed,lastFixElapsed,lastSentElapsed,latest!=null,code,SystemClock.elapsedRealtime()));}}
    /**
     * Posted to the main thread and applied only if that session is still the active one.
     */
    private void terminal(Session session,String code,String message){main.post(()->{if(active==session)finish(code,message,true);});}
    /**
     * Main-thread only; when called again with no session and an empty message, it leaves STATE as
     * it was.
     */
    private void finish(String code,String message,boolean notifyServer){
        Session finished=active;active=null;latest=null;main.removeCallbacks(watchdog);
        // compareAndSet bumps the generation only if no newer command was issued, so a start
        // requested meanwhile stays valid.
        if(finished!=null)COMMAND.compareAndSet(finished.generation,finished.generation+1L);
        cancelSubscriptions();
        locations=null;
        if(uploader!=null){uploader.shutdownNow();uploader=null;}
        HttpURLConnection c=connection;connection=null;if(c!=null)c.disconnect();
        // State resets when a session ended or an error message is given; "error" versus "idle"
        // follows whether a message exists.
        synchronized(STATE_LOCK){if(finished!=null||message!=null&&!message.isEmpty()){STATE.clear();STATE.putBoolean("running",false);STATE.putString("acquisitionState",message!=null&&!message.isEmpty()?"error":"idle");if(message!=null&&!message.isEmpty()){STATE.putString("lastError",message);STATE.putString("lastErrorCode",code);}}}
        stopForeground(STOP_FOREGROUND_REMOVE);stopSelf(startId);
        // The stop notice is sent only for a session that actually ran, after local teardown.
        if(notifyServer&&finished!=null)sendStop(finished);
    }
    /**
     * Uses its own daemon thread with the same endpoint and token; the body marks the trip as
     * stopped, and the reply and any error are ignored.
     */
    private void sendStop(Session session){Thread t=new Thread(()->{HttpURLConnection c=null;try{c=open(session);JSONObject b=new JSONObject();b.put("trip_id",session.tripId);b.put("stopped",true);byte[] data=b.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(data.length);try(OutputStream output=c.getOutputStream()){output.write(data);}c.getResponseCode();}catch(Exception ignored){}finally{if(c!=null)c.disconnect();}},"school-bus-stop");t.setDaemon(true);t.start();}

    /**
     * Removing the app's task ends sharing and notifies the server.
     */
    @Override public void onTaskRemoved(Intent rootIntent){finish("","",true);super.onTaskRemoved(rootIntent);}
    @Override public void onDestroy(){finish("","",true);if(instance==this)instance=null;super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}

    /**
     * The deadline is capped at 6 hours of elapsed time; expiry 8 hours away gives now plus 6
     * hours, and 30 minutes gives now plus 30. Checking both clocks means changing the wall clock
     * cannot extend a session.
     */
    private static final class Session{final long tripId;final String token;final URI endpoint;final long expiresAt;final long deadlineElapsed;final long generation;Session(Intent intent){long now=System.currentTimeMillis();tripId=intent.getLongExtra("tripId",0);token=intent.getStringExtra("token");SchoolBusLocationPolicy.credentials(tripId,token);endpoint=SchoolBusLocationPolicy.uploadUri(intent.getStringExtra("serverUrl"));expiresAt=SchoolBusLocationPolicy.expiry(intent.getStringExtra("expiresAt"),now);deadlineElapsed=SystemClock.elapsedRealtime()+Math.min(21_600_000L,expiresAt-now);generation=intent.getLongExtra("generation",-1L);}boolean expired(){return System.currentTimeMillis()>=expiresAt||SystemClock.elapsedRealtime()>=deadlineElapsed;}}
    /**
     * Compared by identity, so clearPoint removes only the exact point that was sent.
     */
    private static final class Point{final String body;final long recordedAt;final long elapsedNanos;Point(String body,long recordedAt,long elapsedNanos){this.body=body;this.recordedAt=recordedAt;this.elapsedNanos=elapsedNanos;}}
}
