/*
 * Holds the process-wide SDK instance, which is built from settings with a default filled in for
 * any component not supplied. It routes event queueing, flushing, profile edits and device-token
 * lookups to those components. Startup work, install tracking and token retrieval, runs on one
 * background thread. Before initialization, getInstance hands out a throwaway no-op object.
 * Flushing is gated on the device token: with no token, a flush first retrieves one and retries
 * through a listener once it arrives.
 */
package com.cydero.analytics;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.cydero.analytics.api.AnalyticsApi;
import com.cydero.analytics.api.AnalyticsApiImpl;
import com.cydero.analytics.model.BuildType;
import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.util.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This class is the entry point for the sdk interaction. Allows to send and queue events.
 */
public class Analytics {
  /**
   * A single worker thread, so startup tasks from repeated initialize calls run one at a time in
   * submission order. Uncaught errors in them are logged instead of ending the thread silently.
   */
  private static Executor executor =
      Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
              LogUtils.logException(e);
            }
          });
          return t;
        }
      });
  /**
   * The shared instance. It is assigned under the class lock and read by getInstance and
   * isInitialized.
   */
  private static Analytics analytics;

  private InstallationTrackingController installationTrackingController;

  private AnalyticsApi api;
  private FlushScheduler flushScheduler;
  private EventsController eventsController;
  private DeviceTokenProvider deviceTokenProvider;
  private DeviceDataRepository deviceDataRepository;
  private ProfilePropertiesEditor profilePropertiesEditor;
  protected PropertiesProvider propertiesProviderImpl;

  private Settings settings;
  /**
   * Used only by ensureToken(true). Once a token arrives it re-enters flushEvents, which now finds
   * the token and flushes. A failure only logs, leaving events queued.
   */
  private final DeviceTokenListener flushOnDeviceTokenRetrieved = new DeviceTokenListener(){
    @Override
    public void onDeviceTokenRetrieved(String newToken) {
      flushEvents();
    }

    @Override
    public void onDeviceTokenFailed(Throwable cause) {
      LogUtils.log("Could not retrieve token");
    }
  };

  private Analytics(){ }

  /**
   * Initialize library to be used, using apiKey.
   * @param context - application context
   * @param apiKey - apikey to use
   */
  public static void initialize(final Context context, final String apiKey){
    // Wraps the key in Settings that use the default buffer folder for the given context. Every
    // other setting is whatever Settings provides by default.
    initialize(context, new Settings() {
      @Override
      public String apiKey() {
        return apiKey;
      }

      @Override
      public File bufferFolder() {
        return Settings.getDefaultBufferFolder(context);
      }
    });
  }

  /**
   * Initialize the library with the settings requested.
   * @param settings
   */
  public static void initialize(Context context, Settings settings){
    synchronized (Analytics.class) {
      // Only the first call builds an instance. Later calls keep it and ignore their settings, yet
      // still submit the startup task below.
      if (analytics == null) {
        analytics = new Builder()
            .withSettings(settings)
            .build(context);
      }
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Records an install if this is a new one, then fetches the token, flushing only when
        // maybeTrackInstall reported a new install.
        boolean newInstall = analytics.installationTrackingController.maybeTrackInstall();
        analytics.ensureToken(newInstall);
      }
    });
  }

  /**
   *
   * @param context - A context
   * @param apiKey - The api key
   * @param logger - Optional logger, ignored if null
   * @param trackInstalls - Whether installs are tracked
   * @param systemEventsAsCustom - Set this flag to convert system events to custom events.
   */
  public static void initialize(Context context, String apiKey, Logger logger, boolean trackInstalls, boolean systemEventsAsCustom){
    SimpleSettings settings = new SimpleSettings(context, apiKey)
        .withSysAsCustomEvents(systemEventsAsCustom)
        .withInstallTracking(trackInstalls);
    if (logger != null) {
      settings.withLogger(logger);
    }
    initialize(context, settings);
  }

  /**
   * Unlike the public overloads, this replaces any existing instance on every call. Its startup
   * task only fetches the token, without tracking installs or flushing.
   */
  static void initialize(Context context, Builder analyticsBuilder){
    synchronized (Analytics.class){
      analytics = analyticsBuilder.build(context);
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        analytics.ensureToken(false);
      }
    });
  }

  /**
   * Return an initialized Analytics object, or a no-op instance if the SDK is not initialized.
   */
  public static Analytics getInstance() {
    // Before initialization every call builds a fresh no-op object that is never stored, so a
    // later initialize still takes effect. Its fields all stay null, so only the overridden
    // methods are guarded; its settings are the defaults.
    if (analytics != null) {
      return analytics;
    }
    return new Analytics(){
      @Override
      public Settings getSettings() {
        return new SimpleSettings(null, null);
      }

      @Override
      public ProfilePropertiesEditor getProfilePropertiesEditor() {
        return NoOpFactory.create(ProfilePropertiesEditor.class);
      }

      @Override
      public String getDeviceToken() {
        logNoOp("getDeviceToken");
        return null;
      }

      @Override
      void queueEvent(EventDto event) {
        logNoOp("queueEvent", event);

      }

      @Override
      void flushEvents() {
        logNoOp("flushEvents");
      }

      @Override DeviceDataRepository getDataRepo() {
        logNoOp("getDataRepo");
        return NoOpFactory.create(DeviceDataRepository.class);
      }

      @Override DeviceTokenProvider getDeviceTokenProvider() {
        return NoOpFactory.create(DeviceTokenProvider.class);
      }

      @Override AnalyticsApi getApi() {
        return NoOpFactory.create(AnalyticsApi.class);
      }

      // Null or empty varargs are reported as "no args"; otherwise the arguments are printed as an
      // array.
      void logNoOp(String methodName, Object... args){
        boolean noArgs = args == null || args.length == 0;
        LogUtils.log("[NO-OP] Ignoring call to method %s with %s. Analytics SDK might not be initialized.", methodName, noArgs ? "no args" : " " +  Arrays.toString(args));
      }
    };

  }

  public static boolean isInitialized(){
    return analytics != null;
  }
  /***
   * Allows setting properties to the user profile
   */
  public ProfilePropertiesEditor getProfilePropertiesEditor() {
    return profilePropertiesEditor;
  }

  /**
   * Returns the device token retrieved from the dispatch api, if available, otherwise null
   */
  public String getDeviceToken(){
    return deviceTokenProvider.getDeviceToken();
  }

  /***
   * Make an asynchronous dispatch request to obtain a device token
   * @param listener - the listener to call for callbacks, if not null
   */
  public void getDeviceToken(final DeviceTokenListener listener){
    // A null listener only triggers token retrieval with no callback. Otherwise a cached token is
    // delivered synchronously on the calling thread, and only a missing one is requested from the
    // provider.
    if (listener == null){
      ensureToken(false);
    } else {
      final String currentToken = getDeviceTokenProvider().getDeviceToken();
      if (currentToken != null){
        listener.onDeviceTokenRetrieved(currentToken);
      } else {
        getDeviceTokenProvider().retrieveDeviceToken(getApi(), listener);
      }
    }
  }

  /**
   * When a token is already known and a flush is wanted, this flushes at once. Otherwise it asks
   * the provider for a token, passing the flushing listener only when shouldFlush is set, so
   * ensureToken(false) fetches without ever flushing. A known token with shouldFlush false still
   * triggers a retrieval.
   */
  private void ensureToken(boolean shouldFlush){
    if (getDeviceTokenProvider().getDeviceToken() != null && shouldFlush){
      flushEvents();
    } else {
      DeviceTokenListener callback = null;
      if (shouldFlush){
        // when flush is true, and the token is retrieved, the token listener will call flushEvents.
        callback = flushOnDeviceTokenRetrieved;
      }
      getDeviceTokenProvider().retrieveDeviceToken(getApi(), callback);
    }
  }

  /**
   * Queues an event to report
   * @param eventDto - the event to be queued
   */
  void queueEvent(EventDto eventDto){
    // Queues first, then asks the scheduler for a delayed flush. The default AlarmFlushScheduler
    // throttles these requests, so frequent events set at most one alarm per interval.
    eventsController.queue(eventDto);
    scheduleFlush();
  }

  void scheduleFlush(){
    // The no-op instance leaves this field null, so this guard keeps a direct scheduleFlush call
    // on it from throwing.
    if (flushScheduler != null) {
      flushScheduler.schedule();
    }
  }

  /**
   * Each overload goes through getProfilePropertiesEditor rather than the field, so on the no-op
   * instance edits land in a no-op editor instead of hitting a null field.
   */
  void setCustomProfileProperty(String propertyKey, String propertyValue){
    getProfilePropertiesEditor().setCustomProperty(propertyKey, propertyValue);
  }

  void setCustomProfileProperty(String propertyKey, Boolean propertyValue){
    getProfilePropertiesEditor().setCustomProperty(propertyKey, propertyValue);
  }

  void setCustomProfileProperty(String propertyKey, Long propertyValue){
    getProfilePropertiesEditor().setCustomProperty(propertyKey, propertyValue);
  }

  void setCustomProfileProperty(String propertyKey, Double propertyValue){
    getProfilePropertiesEditor().setCustomProperty(propertyKey, propertyValue);
  }
  /**
   * Flush currently queued events to the server
   */
  void flushEvents(){
    // Example: with no token yet, ensureToken(true) starts retrieval with
    // flushOnDeviceTokenRetrieved. When the token comes back, that listener calls flushEvents
    // again, which now takes the else branch and flushes the controller.
    if (getDeviceTokenProvider().getDeviceToken() == null){
      ensureToken(true);
    } else {
      eventsController.flush();
    }
  }

  public Settings getSettings() {
    return settings;
  }

  /**
   * A public view of the same repository that getDataRepo returns, typed as the DataRepository
   * interface.
   */
  public DataRepository repository() {
    return deviceDataRepository;
  }

  DeviceDataRepository getDataRepo(){
    return deviceDataRepository;
  }

  /**
   * Inside the class these objects are reached through getters, so the no-op instance can
   * substitute its own.
   */
  DeviceTokenProvider getDeviceTokenProvider(){
    return deviceTokenProvider;
  }

  AnalyticsApi getApi(){
    return api;
  }

  /**
   * Collects optional overrides for each component. Every setter rejects null with
   * IllegalStateException, so leaving a setter uncalled is how a caller gets the default.
   */
  static class Builder {
    private AnalyticsApi api;
    private InstallationTrackingController installationTrackingController;
    private FlushScheduler flushScheduler;
    private EventsController eventsController;
    private DeviceTokenProvider deviceTokenProvider;
    private DeviceDataRepository deviceDataRepository;
    private ProfilePropertiesEditor profilePropertiesEditor;
    private PropertiesProvider propertiesProviderImpl;
    private DeviceStatus deviceStatus;
    private SequenceCounter sequenceCounter;

    private Settings settings;

    Builder withApi(AnalyticsApi api){
      this.api = checkNull(api);
      return this;
    }

    Builder withInstallationTrackingController(InstallationTrackingController installationTrackingController){
      this.installationTrackingController = checkNull(installationTrackingController);
      return this;
    }

    Builder withDataRepo(DeviceDataRepository deviceDataRepository){
      this.deviceDataRepository = checkNull(deviceDataRepository);
      return this;
    }

    Builder withDeviceTokenProvider(DeviceTokenProvider deviceTokenProvider){
      this.deviceTokenProvider = checkNull(deviceTokenProvider);
      return this;
    }

    Builder withSettings(Settings settings){
      this.settings = checkNull(settings);
      return this;
    }

    Builder withEventController(EventsController eventsController){
      this.eventsController = checkNull(eventsController);
      return this;
    }
    Builder withPropertiesProvider(PropertiesProvider propertiesProviderImpl) {
      this.propertiesProviderImpl = checkNull(propertiesProviderImpl);
      return this;
    }

    Builder withDeviceStatus(DeviceStatus deviceStatus){
      this.deviceStatus = checkNull(deviceStatus);
      return this;
    }

    Builder withSequenceCounter(SequenceCounter sequenceCounter){
      this.sequenceCounter = checkNull(sequenceCounter);
      return this;
    }

    Builder withFlushScheduler(FlushScheduler flushScheduler){
      this.flushScheduler = checkNull(flushScheduler);
      return this;
    }

    Builder withOnProfilePropertiesChanged(ProfilePropertiesEditor profilePropertiesEditor) {
      this.profilePropertiesEditor = checkNull(profilePropertiesEditor);
      return this;
    }

    Analytics build(Context context){
      // An Application is used as is. Any other context is swapped for its application context, so
      // the long-lived components built below do not hold a shorter-lived context.
      Context contextToUse = !(context instanceof Application) ? context.getApplicationContext() : context;
      Objects.requireNonNull(contextToUse, "Cannot create analytics with null context");
      // Settings are the only required piece; every other null component gets a default below.
      Objects.requireNonNull(settings, "Cannot create analytics with null settings");
      Analytics newAnalytics = new Analytics();
      newAnalytics.api = this.api;
      newAnalytics.installationTrackingController = this.installationTrackingController;
      newAnalytics.settings = this.settings;
      newAnalytics.deviceDataRepository = this.deviceDataRepository;
      newAnalytics.deviceTokenProvider = this.deviceTokenProvider;
      newAnalytics.eventsController = this.eventsController;
      newAnalytics.propertiesProviderImpl = this.propertiesProviderImpl;
      newAnalytics.flushScheduler = flushScheduler;
      newAnalytics.profilePropertiesEditor = profilePropertiesEditor;

      // Defaults are created in dependency order. The properties provider needs the data
      // repository and settings, the API needs the properties provider, the events controller
      // needs the token provider and API, and the profile editor needs the events controller and
      // flush scheduler. Reordering these blocks would hand nulls to the defaults.
      if (this.installationTrackingController == null){
        newAnalytics.installationTrackingController = new InstallationTrackingController(new SharedPrefsDataRepository(contextToUse, "install_repo"));
      }
      if (this.deviceDataRepository == null){
        newAnalytics.deviceDataRepository = new SharedPrefsDeviceDataRepository(contextToUse, "device_data_repo");
      }
      if (this.deviceTokenProvider == null){
        newAnalytics.deviceTokenProvider = new DeviceTokenProviderImpl(new SharedPrefsDataRepository(contextToUse, "general_data_repo"));
      }

      if(this.propertiesProviderImpl == null){
        newAnalytics.propertiesProviderImpl = new PropertiesProviderImpl(newAnalytics.deviceDataRepository,
                new DevicePropertiesProviderImpl(contextToUse), newAnalytics.settings);
      }
      if (this.api == null){
        newAnalytics.api = new AnalyticsApiImpl(newAnalytics.settings, newAnalytics.propertiesProviderImpl);
      }
      // Outside production builds the logger is wrapped, so visibleLog also shows a long toast.
      // The provided logger, which may be null, is called only when present. In production the
      // provided logger is installed directly.
      if (this.settings.getBuildType() != BuildType.PRODUCTION) {
        final Logger providedLogger = this.settings.logger();
        final Context ourAppContext = context.getApplicationContext();
        LogUtils.setLogger(new Logger() {
        @Override public void log(String message) {
          if (providedLogger != null) {
            providedLogger.log(message);
          }
        }

        @Override public void logException(Throwable t) {
          if(providedLogger != null) {
            providedLogger.logException(t);
          }
        }

        @Override public void visibleLog(String message) {
          Toast.makeText(ourAppContext, message, Toast.LENGTH_LONG).show();
          if(providedLogger != null) {
            providedLogger.visibleLog(message);
          }
        }
      });
      } else {
        LogUtils.setLogger(newAnalytics.settings.logger());
      }
      // The device status and sequence counter live only in the builder. They are passed to the
      // default events controller and go unused when a controller is injected.
      if (deviceStatus == null) {
        deviceStatus = new DeviceStatusImpl(contextToUse);
      }
      if(sequenceCounter == null) {
        sequenceCounter = SequenceCounterImpl.getInstance(contextToUse);
      }

      if (this.eventsController == null){
        newAnalytics.eventsController = new AsyncEventsController(newAnalytics.settings, newAnalytics.deviceTokenProvider,
                newAnalytics.api, deviceStatus, sequenceCounter);
      }

      if (this.flushScheduler == null) {
        newAnalytics.flushScheduler = new AlarmFlushScheduler(contextToUse, newAnalytics.settings);
      }
      if (this.profilePropertiesEditor == null) {
        // The default editor reports changes through the same events controller and flush
        // scheduler that this instance uses.
        ProfilePropertiesChangedImpl profilePropertiesChanged = new ProfilePropertiesChangedImpl(newAnalytics.eventsController, newAnalytics.flushScheduler);
        newAnalytics.profilePropertiesEditor = new ProfilePropertiesEditorHandlerImpl(newAnalytics.deviceDataRepository, profilePropertiesChanged);
      }
      return newAnalytics;
    }

    /**
     * Generic, so each with-method can check and assign in one expression.
     */
    private static <T>T checkNull(T value){
      if (value == null) {
        throw new IllegalStateException("Cannot be null");
      }
      return value;
    }
  }
}
