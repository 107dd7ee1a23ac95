/*
 * The app's start. configureFlutterEngine creates every bridge on the engine's messenger, adds the
 * channels of the classes that have none, and registers the AR jump platform view. The activity's
 * results, intents, resume, pause and destroy are handed on to the bridges that need them.
 */
package com.dorvonia.gms_app

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Every bridge below is lateinit and is assigned only in configureFlutterEngine, and the
     * lifecycle overrides read them without checks, so any override that ran before that method
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var updater: AppUpdater
    private lateinit var standalone: StandaloneBridge
    private lateinit var incoming: IncomingSheet
    private lateinit var splash: SplashAdBridge
    private lateinit var umeng: UmengBridge
    private lateinit var share: UmengShareBridge
    private lateinit var jump: JumpDeviceWatch
    private lateinit var reach: ReachVision
    private lateinit var sprint: SprintVision
    private lateinit var speech: SpeechBridge
    private lateinit var arJump: ArJumpFactory
    /**
     * RaceGun takes no activity or messenger when built, so it exists from construction and gets
     * the context on each play call instead.
     */
    private val raceGun = RaceGun()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        updater = AppUpdater(this)
        standalone = StandaloneBridge(this, messenger)
        incoming = IncomingSheet(this, messenger)
        splash = SplashAdBridge(this, messenger)
        umeng = UmengBridge(this, messenger)
        share = UmengShareBridge(this, messenger)
        jump = JumpDeviceWatch(this, messenger)
        reach = ReachVision(this, messenger)
        sprint = SprintVision(this, messenger)
        // SpeechBridge and AppUpdater get no messenger; their channels are wired by hand below.
        speech = SpeechBridge(this)
        arJump = ArJumpFactory(this, messenger)
        MethodChannel(messenger, "gms/update").setMethodCallHandler { call, result -> updater.handle(call, result) }
        // A missing text becomes an empty string, and each flag counts as true only when the
        // argument is exactly true, so an absent flag means false; stop answers at once, while
        // speak and settings take the result and answer it later.
        MethodChannel(messenger, "gms/speech").setMethodCallHandler { call, result ->
            when (call.method) {
                "speak" -> speech.speak(call.argument<String>("text").orEmpty(), call.argument<Boolean>("queue") == true,
                    call.argument<Boolean>("wait") == true, result, call.argument<Boolean>("onset") == true)
                "stop" -> { speech.stop(); result.success(null) }
                "settings" -> speech.openSettings(result)
                else -> result.notImplemented()
            }
        }
        // play passes the result on for RaceGun to answer when the shot resolves; stop answers
        // null straight away.
        MethodChannel(messenger, "gms/race_gun").setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> raceGun.play(this, result)
                "stop" -> { raceGun.stop(); result.success(null) }
                else -> result.notImplemented()
            }
        }
        // Both methods answer null as soon as the start or stop request is made, not once the
        // service is running or gone.
        MethodChannel(messenger, "gms/lan_service").setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> { LanForegroundService.start(this); result.success(null) }
                "stop" -> { LanForegroundService.stop(this); result.success(null) }
                else -> result.notImplemented()
            }
        }
        // Only availability is served here, and it replies with whatever arJump.availability
        // returns.
        MethodChannel(messenger, "gms/ar_jump").setMethodCallHandler { call, result ->
            if (call.method == "availability") result.success(arJump.availability(call.argument<Boolean>("install") == true))
            else result.notImplemented()
        }
        // The view type string is the same as the channel name above; every platform view of this
        // type is built by arJump.
        flutterEngine.platformViewsController.registry.registerViewFactory("gms/ar_jump", arJump)
        // Runs after every bridge exists, so an intent that launched the app goes the same way as
        // one arriving later through onNewIntent.
        incoming.accept(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, a later getIntent would still return the launch intent.
        setIntent(intent)
        incoming.accept(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The || chain stops at the first bridge that claims the request code, and splash is
        // judged on the code alone; share gets only the results no other bridge took.
        if (splash.activityResult(requestCode) || updater.activityResult(requestCode, resultCode, data) ||
            standalone.activityResult(requestCode, resultCode, data)) return
        share.activityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        umeng.resume()
        arJump.resume()
    }

    override fun onPause() {
        // Mirrors onResume: bridges pause before super.onPause, while they resume after
        // super.onResume.
        umeng.pause()
        arJump.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Only these bridges are released here; standalone, incoming, umeng and arJump receive no
        // teardown call.
        sprint.destroy()
        reach.destroy()
        jump.stop()
        speech.close()
        raceGun.stop()
        updater.close()
        splash.dispose()
        share.dispose()
        super.onDestroy()
    }
}
