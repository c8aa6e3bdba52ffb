/*
 * Runs a test screen that hosts an engine view plus up to two offscreen worlds, each drawn into
 * its own TextureView in the bottom half of a full-screen FrameLayout. onCreate builds the layout
 * first, because the root view is passed to UE4.initEngine, then registers a Lua event plugin and
 * waits for the engine-ready callback before enabling the create buttons. Each world is created
 * through a synchronous Lua bridge call or through UE4.ParallelWorld, chosen by mUseLuaEvent. Its
 * scene is loaded and resized from the surface callbacks. The view is resumed only when the Lua
 * side reports that world's first frame. Activate, state and tick requests always target the first
 * world's ID.
 */
package com.evrivel.ue4

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import com.evrivel.ue4.luabridge.IArgument
import com.evrivel.ue4.luabridge.IUEPlugin
import com.tencent.zplan.world.OffscreenWorldRenderView
import org.json.JSONObject

/**
 * 多world示例的activity，动态创建world，在UI上，当前创建两个world
 */
class WorldActivity : Activity() {
    private var _UE4View: GameActivityView? = null
    private var _root: FrameLayout? = null
    private var mTextureView: OffscreenWorldRenderView? = null
    private var mTextureView1: OffscreenWorldRenderView? = null
    /**
     * Flipped before each activate request. World 1's Lua creation sets it to true, so the first
     * click sends false.
     */
    private var mActivate = false
    private val TAG = "WorldActivity"

    /**
     * 是否是用lua接口调用底层的渲染实例，否则选择用c++接口调用底层的渲染实例。
     */
    private var mUseLuaEvent = true
    private lateinit var mBtn1: Button
    private lateinit var mBtn2: Button
    /**
     * Stays 0 until a world is created. The Lua path sets it to -1 when the reply has no WorldID.
     */
    private var mWorldID: Int = 0
    private var mWorldID2: Int = 0
    /**
     * Starts at -1 so the first touch on either world always sends a focus request.
     */
    private var mCurFocusWorld = -1
    private lateinit var mDestroyBtn1: Button;
    private lateinit var mDestroyBtn2: Button;
    /**
     * Toggled before each ticking request. World 1's Lua creation sets it to true, so the first
     * click sends false.
     */
    private var mTicking = false;
    private lateinit var mSwitchBtn: Button;
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "Activity onCreate Begin")
        super.onCreate(savedInstanceState)
        initUI()

        //初始化引擎
        UE4.initEngine(this, savedInstanceState, _root)
        //关闭底层接口的重入功能
        UE4.setEngineReentryEnabled(false)
        initL2NEvent()
        //监听引擎初始化完成
        UE4.setCMShowEngineInitFinishListener { isSuccess ->
            Log.d(TAG, "onEngineInitFinish : $isSuccess")
            // Create buttons stay disabled until the engine reports init finished, whatever
            // isSuccess holds. Widgets are touched only on the UI thread.
            runOnUiThread(
                Runnable {
                    mBtn1.isEnabled = true
                    mBtn2.isEnabled = true
                }
            )
        }

        Log.d(TAG, "Activity onCreate End")
    }

    private fun initUI() {
        _root = FrameLayout(this@WorldActivity)
        val layoutParam =
            FrameLayout.LayoutParams(getScreenWidth(this), getScreenHeight(this))
        setContentView(_root, layoutParam)
        initTextureView()
        initButton()
    }

    private fun addWorldView(id: Int) {
        runOnUiThread {
            if (id == 1) {
                initOffscreenWorldRenderView()
            } else {
                initOffscreenWorldRenderView1()
            }
        }
    }

    private fun initButton() {
        initCreateBtn1()
        initCreateBtn2()
        initDestroyBtn1()
        initDestroyBtn2()
        initActivateWorldBtn()
        initGetWorldStateBtn()

        initTickBtn()
    }

    private fun initTickBtn() {
        val tickBtn = Button(this).apply {
            this.text = "world1 tick"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        // Every control button sits in the right half of the screen. On a 1080-pixel-wide display
        // this margin is 640. Top margins step by 150 from 10 down to 910.
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 910
        tickBtn.setOnClickListener {
            mTicking = !mTicking
            handleSetWorldTicking(mTicking)
        }
        _root!!.addView(tickBtn, param)
    }

    private fun initGetWorldStateBtn() {
        val getWorldStateBtn = Button(this).apply {
            this.text = "world1 State"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 760
        getWorldStateBtn.setOnClickListener {
            Toast.makeText(this, handleGetWorldState(), Toast.LENGTH_LONG).show()
        }
        _root!!.addView(getWorldStateBtn, param)
    }

    private fun initActivateWorldBtn() {
        val activeWorldBtn = Button(this).apply {
            this.text = "world1 activate"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        param.leftMargin = getScreenWidth(this) / 2 + 50
        param.topMargin = 610
        activeWorldBtn.setOnClickListener {
            mActivate = !mActivate
            handleActivateWorld(mActivate)
        }
        _root!!.addView(activeWorldBtn, param)
    }

    private fun initDestroyBtn2() {
        mDestroyBtn2 = Button(this).apply {
            this.text = "销毁world2"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 460
        // Sends the destroy request first, then pauses and destroys the view and detaches it.
        // Clearing the field lets initOffscreenWorldRenderView1 pass its guard and build a new
        // view.
        mDestroyBtn2.setOnClickListener {
            handleDestroyWorld(mWorldID2)
            mTextureView1?.onPause()
            mTextureView1?.onDestroy()
            mTextureView1?.let {
                _root?.removeView(it)
            }
            mTextureView1 = null

        }
        // Disabled until a Lua-path creation of world 2 returns a reply.
        mDestroyBtn2.isEnabled = false
        _root!!.addView(mDestroyBtn2, param)
    }

    private fun initDestroyBtn1() {
        mDestroyBtn1 = Button(this).apply {
            this.text = "销毁world1"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 310
        // Same teardown order as world 2. Nulling mTextureView lets the create button build world
        // 1 again.
        mDestroyBtn1.setOnClickListener {
            handleDestroyWorld(mWorldID)
            mTextureView?.onPause()
            mTextureView?.onDestroy()
            mTextureView?.let {
                _root?.removeView(it)
            }
            mTextureView = null

        }
        mDestroyBtn1.isEnabled = false
        _root!!.addView(mDestroyBtn1, param)
    }

    private fun initCreateBtn2(): FrameLayout.LayoutParams {
        mBtn2 = Button(this).apply {
            this.text = "创建world2"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 160
        mBtn2.setOnClickListener {
            addWorldView(2)
        }
        mBtn2.isEnabled = false
        _root!!.addView(mBtn2, param)
        return param
    }

    private fun initCreateBtn1() {
        mBtn1 = Button(this).apply {
            this.text = "创建world1"
        }
        val param =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 10
        _root!!.addView(mBtn1, param)
        mBtn1.setOnClickListener {
            addWorldView(1)
        }
        mBtn1.isEnabled = false
    }

    private fun initTextureView() {
        // Takes the top-left quarter of the screen, since no margins are set. On a 1080x2160
        // display it is 540x1080.
        _UE4View = GameActivityView(this, false, 0)
        val param = ViewGroup.LayoutParams(
            getScreenWidth(this) / 2,
            getScreenHeight(this) / 2
        )
        _root!!.addView(_UE4View, param)
    }

    fun getScreenHeight(activity: Activity): Int {
        // Reads the default display's metrics in pixels. Each layout call fetches them again
        // rather than caching them.
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        return dm.heightPixels
    }

    /**
     * 获取屏幕宽度
     */
    fun getScreenWidth(activity: Activity): Int {
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        return dm.widthPixels
    }

    /**
     * #############################示例中实现底层不同渲染实例的创建:##############################
     */

    /**
     * 创建自定义大小完成相关初始化操作以满足渲染实例与底层的渲染实例的匹配
     *
     */
    fun initOffscreenWorldRenderView() {

        // A second create click while the view exists does nothing, so no second world is
        // requested.
        if (mTextureView != null) {
            return
        }
        if (mUseLuaEvent) {
            val paramJson = JSONObject()
            paramJson.put("Width", getScreenWidth(this) / 2)
            paramJson.put("Height", getScreenHeight(this) / 2)
            paramJson.put("DrawMode", 0);
            // Blocks until Lua returns a JSON string. If it returns null, mWorldID keeps its old
            // value and the destroy button stays disabled, but the view below is still created.
            val retStr = UE4.getLuaBridge().callLuaSync("N2L_CreateWorld", paramJson.toString())
            if (retStr != null) {
                val retJson = JSONObject(retStr)
                Log.d(TAG, "N2L_CreateWorld ret : $retJson")
                mWorldID = retJson.optInt("WorldID", -1)
                mDestroyBtn1.isEnabled = true
                mActivate = true
                mTicking = true
            }
        } else {
            // Only the Lua path enables the destroy button and sets mActivate and mTicking. This
            // path only creates the world and sets its draw mode.
            mWorldID = UE4.ParallelWorld.create()
            UE4.ParallelWorld.setDrawMode(mWorldID, 0)
        }
        //创建渲染实例
        mTextureView = OffscreenWorldRenderView(this, true)
        //监听渲染回调
        mTextureView!!.setTextureListener(object : TextureView.SurfaceTextureListener {

            // Binds the view to the world before loading the scene. The scene request runs only
            // once a surface exists, with the surface size passed on the C++ path.
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                //这里需要注意的设置WorldID不能重复
                mTextureView!!.offscreenWorldID = mWorldID
                if (mUseLuaEvent) {
                    val jsonObject = JSONObject()
                    jsonObject.put("ViewType", UE4.ZPLAN_PAGE_TYPE_POTO)
                    jsonObject.put("WorldID", mWorldID)
                    jsonObject.put("SkipHotPatch", true)
                    // Unlike creation, this call is fire-and-forget. Readiness is reported later
                    // through the first-frame event.
                    UE4.getLuaBridge().callLua("N2L_EnterAvatarScene", jsonObject.toString())
                } else {
                    UE4.ParallelWorld.load(
                        mWorldID,
                        "/Game/CMShow/Maps/AvatarMain_QZoneMap",
                        UE4.ParallelWorld.LoadParameters().apply {
                            this.windowWidth = width
                            this.windowHeight = height
                        }
                    )
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // mUseLuaEvent is read when the callback fires, so a later toggle changes which
                // path handles the resize.
                if (mUseLuaEvent) {
                    val jsonObject = JSONObject()
                    jsonObject.put("Width", width)
                    jsonObject.put("Height", height)
                    jsonObject.put("WorldID", mWorldID)
                    UE4.getLuaBridge()
                        .callLua("N2L_ResizeWorld", jsonObject.toString())
                } else {
                    UE4.ParallelWorld.resizeWindow(mWorldID, width, height)
                }
            }

            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        })

        val param2 =
            FrameLayout.LayoutParams(
                getScreenWidth(this@WorldActivity) / 2,
                getScreenHeight(this@WorldActivity) / 2
            )
        // Places world 1 in the bottom-right quarter. On 1080x2160 that is a 540x1080 view at
        // (540, 1080).
        param2.leftMargin = getScreenWidth(this@WorldActivity) / 2
        param2.topMargin = getScreenHeight(this@WorldActivity) / 2
        _root!!.addView(mTextureView, param2)
        mTextureView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning false leaves the touch unconsumed, so the view still receives it.
                // handleFocusWorld drops repeats for the already focused world.
                handleFocusWorld(mWorldID)
                return false
            }

        })

    }

    //第二个渲染实例
    fun initOffscreenWorldRenderView1() {
        // Mirrors the world 1 setup with its own ID, view and destroy button. It sends a different
        // scene request and is placed in the bottom-left quarter.
        if (mTextureView1 != null) {
            return
        }
        if (mUseLuaEvent) {
            val paramJson = JSONObject()
            paramJson.put("Width", getScreenWidth(this) / 2)
            paramJson.put("Height", getScreenHeight(this) / 2)
            paramJson.put("DrawMode", 0);
            val retStr = UE4.getLuaBridge().callLuaSync("N2L_CreateWorld", paramJson.toString())
            if (retStr != null) {
                val retJson = JSONObject(retStr)
                Log.d(TAG, "N2L_CreateWorld ret : $retJson")
                mWorldID2 = retJson.optInt("WorldID", -1)
                mDestroyBtn2.isEnabled = true
            }
        } else {
            mWorldID2 = UE4.ParallelWorld.create()
            UE4.ParallelWorld.setDrawMode(mWorldID2, 0)
        }
        mTextureView1 = OffscreenWorldRenderView(this, true)

        //监听渲染回调
        mTextureView1!!.setTextureListener(object : TextureView.SurfaceTextureListener {

            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                //这里需要注意的设置WorldID不能重复
                mTextureView1!!.offscreenWorldID = mWorldID2
                // The enter request here carries extra content fields and a local-test flag that
                // the world 1 request does not.
                if (mUseLuaEvent) {
                    val jsonObject = JSONObject()
                    jsonObject.put("ViewType", 20)
                    jsonObject.put("WorldID", mWorldID2)
                    jsonObject.put("EnterType", 1)
                    jsonObject.put("SameStyleID", 1)
                    jsonObject.put("SameStyleName", "JingGeLi_Level")
                    jsonObject.put("ContentType", 1)
                    //平行世界本地测试
                    jsonObject.put("ParallelWorldLocalTest", true)
                    UE4.getLuaBridge().callLua("N2L_EnterAvatarScene", jsonObject.toString())
                } else {
                    UE4.ParallelWorld.load(mWorldID2, "/Game/CMShow/Test/JaneDoe/Maps/RoofTop/RoofTop_Basemesh", UE4.ParallelWorld.LoadParameters().apply {
                        this.windowWidth = width
                        this.windowHeight = height
                    })
                }

            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                if (mUseLuaEvent) {
                    val jsonObject = JSONObject()
                    jsonObject.put("Width", width)
                    jsonObject.put("Height", height)
                    jsonObject.put("WorldID", mWorldID2)
                    UE4.getLuaBridge()
                        .callLua("N2L_ResizeWorld", jsonObject.toString())
                } else {
                    UE4.ParallelWorld.resizeWindow(mWorldID2, width, height)
                }
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        })

        val param2 =
            FrameLayout.LayoutParams(
                getScreenWidth(this@WorldActivity) / 2,
                getScreenHeight(this@WorldActivity) / 2
            )
        // A zero left margin puts world 2 directly below the engine view, beside world 1.
        param2.leftMargin = 0
        param2.topMargin = getScreenHeight(this) / 2
        _root!!.addView(mTextureView1, param2)
        mTextureView1!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                handleFocusWorld(mWorldID2)
                return false
            }

        })
    }

    /**
     * Always addresses mWorldID, so it only affects world 1 even when world 2 exists.
     */
    fun handleActivateWorld(activate: Boolean) {
        val activeParam = JSONObject().also {
            it.put("WorldID", mWorldID);
            it.put("Active", activate);
        }
        UE4.getLuaBridge().callLua("N2L_ActivateWorld", activeParam.toString())

    }

    fun handleDestroyWorld(worldID: Int) {
        val destroyParam = JSONObject().also {
            it.put("WorldID", worldID);
        }
        UE4.getLuaBridge().callLua("N2L_DestroyWorld", destroyParam.toString())

    }

    /**
     * Compares against the last world sent, not the one Lua reports. Touching the same world again
     * sends nothing until the other world has been touched.
     */
    fun handleFocusWorld(worldID: Int) {
        if (mCurFocusWorld == worldID) {
            return;
        }
        mCurFocusWorld = worldID;
        val focusParam = JSONObject().also {
            it.put("WorldID", worldID);
        }
        UE4.getLuaBridge().callLua("N2L_FocusWorld", focusParam.toString())
    }

    /**
     * Synchronous call whose raw reply string is shown in a Toast. It may be null if Lua returns
     * nothing.
     */
    fun handleGetWorldState(): String? {
        val paramJson = JSONObject().also {
            it.put("WorldID", mWorldID);
        }
        return UE4.getLuaBridge()
            .callLuaSync("N2L_GetWorldState", paramJson.toString())
    }

    fun handleSetWorldTicking(ticking: Boolean) {
        val paramJson = JSONObject().also {
            it.put("WorldID", mWorldID);
            it.put("Ticking", ticking);
        }
        UE4.getLuaBridge().callLua("N2L_SetWorldTicking", paramJson.toString())
    }

    /**
     * Called from the plugin, possibly off the UI thread, so view resumes are posted to the UI
     * thread. JSONObject throws on malformed input. An ID that matches neither world is ignored.
     */
    fun handleFirstFrame(params: String) {
        val json = JSONObject(params)
        if (json.has("WorldID")) {
            val worldID = json.getInt("WorldID");
            if (worldID == mWorldID) {
                Log.d(TAG, "world $mWorldID firstFrame")
                runOnUiThread {
                    mTextureView?.onResume()
                }
            } else if (worldID == mWorldID2) {
                Log.d(TAG, "world $mWorldID2 firstFrame")
                runOnUiThread {
                    mTextureView1?.onResume()
                }
            }
        }

    }

    override fun onStop() {
        Log.d(TAG, "Activity onStop Begin")
        super.onStop()
        Log.d(TAG, "Activity onStop End")
    }

    /**
     * Clears the window and destroys the engine only after the framework's own teardown has run.
     */
    override fun onDestroy() {
        Log.d(TAG, "Activity onDestroy Begin")
        super.onDestroy()
        //清除窗口
        UE4.clearWindow(this)
        //销毁世界接口
        UE4.destroyEngine()
        Log.d(TAG, "Activity onDestroy End")
    }

    override fun onPause() {
        Log.d(TAG, "Activity onPause Begin")
        super.onPause()
        Log.d(TAG, "Activity onPause End")
    }

    override fun onResume() {
        Log.d(TAG, "Activity onResume Begin")
        super.onResume()
        // Runs after super.onResume on every resume, including the first, after onCreate.
        UE4.resumeEngine(this)
        Log.d(TAG, "Activity onResume End")
    }

    fun initL2NEvent() {
        // mWorldPlugIn is a property initializer, so it is built during construction and is
        // already set when onCreate calls this.
        UE4.getLuaBridge().registerPlugin(mWorldPlugIn)
    }

    /**
     * Subscribes only to the first-frame event. handleEvent returns null for every event, so no
     * reply goes back to Lua.
     */
    private val mWorldPlugIn = object : IUEPlugin {
        override fun getEvents(): List<String> {
            return listOf("L2N_NotifyEngineFirstFrame")
        }

        override fun handleEvent(
            eventName: String,
            argument: IArgument
        ): String? {
            if (eventName == "L2N_NotifyEngineFirstFrame") {
                handleFirstFrame(argument.params)
            }
            return null
        }

    }

    override fun onBackPressed() {
        // The engine is notified before super, whose default behaviour finishes the activity.
        UE4.backPressed()
        super.onBackPressed()
    }

    /**
     * Toggling affects only how later creations and surface callbacks go. Destroy, activate,
     * focus, state and tick requests always use the Lua bridge.
     */
    private fun initSwitchBut() {
        mSwitchBtn = Button(this).apply {
            this.text = if (mUseLuaEvent) "lua接口" else "c++接口"
        }
        val param =
            FrameLayout.LayoutParams(300, 160)
        param.leftMargin = getScreenWidth(this) / 2 + 100
        param.topMargin = 100
        _root!!.addView(mSwitchBtn, param)
        mSwitchBtn.setOnClickListener {
            mUseLuaEvent = !mUseLuaEvent
            mSwitchBtn.text = if (mUseLuaEvent) "lua接口" else "c++接口"
            Log.d(TAG, "mUseLuaEvent : $mUseLuaEvent")
        }
    }
}
