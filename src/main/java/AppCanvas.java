/*
 * Provides the shared full-screen canvas that subclasses fill in through initGame, renderGame,
 * update, afterLoad and the other abstract hooks. The constructor reads application properties
 * into static settings before calling initGame. paint applies a pending resize, then draws either
 * a fallback logo, a loading bar or the game. The static graphics field is set only while paint
 * runs, so any code that draws through AppCanvas.graphics must be called from inside paint. tick
 * keeps the backlight on and then advances the game; finishFrame runs afterLoad and then clears
 * the key state that keyPressed and keyReleased record.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
* 游戏画布的基类。
* 管理全屏绘制、加载进度条、屏幕尺寸变化、背光保持
* 以及通过平台请求打开URL。
*/
public abstract class AppCanvas extends Canvas{
    public static int			backColor 		= 0x666666;

    public static int			foreColor 		= 0xffffff;

    /**
     * Built in the constructor from MIDlet-Info-URL plus the optional affiliate, and reused by
     * setupMoreLink when no explicit more-games URL is given.
     */
    public static String		baseUrl ;

    /**
     * When set, the more-games link and URL opening are left to subclasses to suppress; XozNoMobi
     * forces this flag on as well.
     */
    protected static boolean	noPlatformRequest = false;

    protected static boolean	noMobi			  = false;

    private	  static String 	moreUrl			;

    private	  static String 	moreLabel		= null;

    protected static MenuItem 	moreCommand		= null;

    /**
     * Non-null only during paint; paint also uses it as a guard, so a nested paint call draws
     * nothing.
     */
    public static Graphics		graphics;

    public static boolean		suppressPaint	= false;

    public static long 			timeStep		= 1;

    private static MIDlet		midlet;

    public static boolean		lightsBlocked 	= false;

    public static Throwable		lastError		= null;

    public static boolean		platformRequested = false;

    public	 static BitmapFont	splash;

    public static boolean       loading   		= false;

    public static boolean       hidden, paused;

    public static int           progressMax	 	= 1;

    public static int 			progress    	= 0;


	/**
	 * Time at which the next backlight refresh is due; tick moves it forward in 5000 ms steps.
	 */
	private static long 		lastLightMillis	= 0;


	public static int			width 			= 240;

    public static int			height 			= 320;

    public static int			centerX 		= 120;

    public static int 			centerY 		= 160;

    public static boolean  		fallbackMode	= false;

	/**
	 * A non-zero pendingHeight marks a resize waiting for the next paint; both values are reset to
	 * zero once applied.
	 */
	private static int	 		pendingWidth	= 0;

	private static int 			pendingHeight	= 0;
    /**
     * 构造函数，启用全屏模式，附加Capabilities按键跟踪，
     * 创建音频通道，从应用属性读取基URL和平台请求设置，
     * 然后调用initGame()。
     *
     * @param midlet 应用程序midlet
     * @param width  宽度参数（未使用）
     * @param height 高度参数（未使用）
     */
	public AppCanvas(MIDlet midlet, int width,int height){
   		AppCanvas.midlet = midlet;
   		setFullScreenMode(true);
   		// Key events must be routed to Capabilities before initGame runs, since subclasses read
   		// input through it.
   		Capabilities.attach(this);
   		SoundPlayer.create(midlet, 5, 6);
   		String redirect = midlet.getAppProperty("MIDlet-Info-URL");
   		if(redirect != null){
   			baseUrl = redirect + "&j=1";
   		}
   		String affiliate = midlet.getAppProperty("XozAffiliate");
		if(affiliate != null){
			baseUrl += "&a=" + affiliate;
		}
		if(midlet.getAppProperty("XozNoPlatformRequest") != null ||
		   midlet.getAppProperty("XozNoPlatformRequestHttp") != null){
			noPlatformRequest = true;
		}
		if(midlet.getAppProperty("XozNoMobi") != null){
			noMobi = true;
			noPlatformRequest = true;
		}
		lastLightMillis = System.currentTimeMillis();
		initGame();
    }
    /**
     * 初始化游戏状态。子类重写此方法来构建对象图。
     */
	protected abstract void initGame();
    /**
     * 如果当前帧跳过背光刷新则返回true。
     *
     * @return true表示可以休眠
     */
	protected abstract boolean canSleep();
	/**
	 * 读取“更多游戏”菜单的属性。若未设置专用URL，则由基URL拼出。
	 */
	protected final void setupMoreLink() {
		
		// Since && binds tighter than ||, the link is enabled in two cases: XozMoreEnable is
		// "true" (any case) and XozMoreFMD is unset, or XozMoreFMD is set and XozMoreURL is set to
		// anything other than "GMGL".
		boolean haveMoreLink = midlet.getAppProperty("XozMoreEnable") != null
		&& midlet.getAppProperty("XozMoreFMD") == null
		&& midlet.getAppProperty("XozMoreEnable").toLowerCase().equals("true")
		|| midlet.getAppProperty("XozMoreFMD") != null
		&& midlet.getAppProperty("XozMoreURL") != null
		&& midlet.getAppProperty("XozMoreURL").equals("GMGL") == false;
		if (haveMoreLink) {
			
			// The label comes from the locale-specific property first, then the generic one, then
			// localized string 334.
			if (midlet.getAppProperty("XozMoreLocLabel_" + Strings.locale) != null) {
				moreLabel = midlet.getAppProperty("XozMoreLocLabel_" + Strings.locale);
			} else if (midlet.getAppProperty("XozMoreLabel") != null) {
				moreLabel = midlet.getAppProperty("XozMoreLabel");
			} else {
				moreLabel = Strings.get(334);
			}
			moreCommand = MenuItem.create(null, moreLabel);
			
			if (midlet.getAppProperty("XozMoreURL") != null) {
				moreUrl = midlet.getAppProperty("XozMoreURL");
				return;
			}
			if (midlet.getAppProperty("XozMorePURL") != null) {
				// XozMorePURL holds the name of another property, and that property's value is
				// used as the URL; if it is missing, the base URL with purl=0 is used.
				moreUrl = midlet.getAppProperty(midlet.getAppProperty("XozMorePURL"));
				if (moreUrl == null) {
					moreUrl = baseUrl + "&m=1&purl=0&l=" + Strings.locale;
				  }
				} else {
					moreUrl = baseUrl + "&m=1&l=" + Strings.locale;
				 } 
	        }
	}
    /**
     * 绘制一帧。先应用待处理的尺寸变化；尺寸不受支持时绘制提示图标，
     * 加载时绘制进度条，否则调用renderGame()，最后调用afterRender()。
     * 异常交给recordError处理。
     *
     * @param g 图形上下文
     */
	public void paint(Graphics g) {
		if (graphics == null) {
			if (suppressPaint == false || loading) {
				// Zero is the no-pending marker, so a resize reported with height 0 is never
				// applied.
				if (pendingHeight != 0) {
					// A rejected width leaves width, height and the centers unchanged and switches
					// to fallback drawing until a later accepted resize.
					fallbackMode = !acceptsWidth(pendingWidth);
					if (!fallbackMode) {
						width   = pendingWidth;
						height  = pendingHeight;
						// For a 240x320 screen this gives centerX 120 and centerY 160.
						centerY = height >> 1;
						centerX = width >> 1;
					}
					pendingWidth = 0;
					pendingHeight = 0;
				}
				if (fallbackMode) {
					graphics = g;
					// drawLogo measures with getWidth and getHeight, because the cached width and
					// height were not updated for the rejected size.
					drawLogo();
					graphics = null;
					return;
				}
				graphics = g;
				try {
					if (loading) {
						graphics.setColor(backColor);
						graphics.fillRect(0, 0, width, height);
						// For height 320 the bar is 13 pixels tall.
						int BarY   = height / 24;
						if(Strings.isLoaded() && splash != null)
						splash.drawString(graphics,Strings.get(335),centerX,
								centerY - 2,Graphics.BOTTOM |Graphics.HCENTER);
						graphics.setColor(foreColor);
						graphics.drawRect(10, centerY + 2, width - 20, BarY);
						// progressMax must stay non-zero; with width 240, progress 3 and
						// progressMax 12 the filled part is 220*3/12 = 55 pixels.
						int inner = ((width - 20) * progress) / progressMax;
						graphics.fillRect(10, centerY + 2, inner, BarY);
					} else {
						renderGame();
					}
					afterRender();
					graphics = null;
				} catch (Throwable t) {
					// graphics is cleared before recording the error so the next paint is not
					// blocked by the guard.
					graphics = null;
					recordError(t);
				}
			}
		}
    }
    /**
     * 绘制当前屏幕。
     */
	protected abstract void renderGame();
    /**
     * 在每帧结束时调用。默认实现不执行任何操作。
     */
	protected void afterRender() {}

    /**
     * 屏幕尺寸不受支持时绘制的提示图标（带箭头的折线）。
     */
	protected void drawLogo() {
		graphics.setColor(backColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(foreColor);
		int cx = getWidth() >> 1;
		int cy = getHeight() >> 1;
		graphics.drawLine(cx - 10, cy + 10, cx + 10, cy + 10);
		graphics.drawLine(cx + 10, cy + 10, cx + 10, cy - 10);
		graphics.drawLine(cx + 10, cy - 10, cx + 4, cy - 4);
		graphics.drawLine(cx + 10, cy - 10, cx + 16, cy - 4);
	}
    /**
     * 推进一帧。除非可以休眠或背光被禁止，每隔5秒刷新一次设备背光，
     * 然后调用update()。
     */
    public final void tick() {
    	// Because the due time advances by 5000 from its old value rather than from now, after a
    	// long pause each tick refreshes again until the due time catches up: at 23000 ms with a
    	// due time of 10000, refreshes fall on three consecutive ticks.
    	if(System.currentTimeMillis() > lastLightMillis && canSleep() == false && lightsBlocked == false)
		{
			lastLightMillis = lastLightMillis + 5000;
			try
			{
				// Failures are ignored so that devices without this API still run update.
				DeviceControl.setLights(0,100);
			}
			catch(Throwable t) {}
		}
		update();
    }
    /**
     * 推进一个游戏帧。
     */
	protected abstract void update();
    /**
     * 当画布调整大小时调用；新尺寸在下一次绘制时应用。
     *
     * @param w 新宽度
     * @param h 新高度
     */
	protected void sizeChanged(int w,int h)
	{
		// Only stored here; paint applies the new size so that it never changes while a frame is
		// being drawn.
		pendingWidth = w;
		pendingHeight = h;
	}

	public final void refreshSize() {
		sizeChanged(this.getWidth(), this.getHeight());
	}
    /**
     * 报告给定宽度是否受该画布支持。
     *
     * @param w 要测试的宽度
     * @return true表示应用程序可以在此宽度渲染
     */
	public abstract boolean acceptsWidth(int w);
    /**
     * 隐藏时静音音频并回收内存。
     */
	protected void hideNotify() {
		hidden = true;
		// Audio is muted before memory is reclaimed and the sound resources are flushed.
		SoundPlayer.setMuted(true);
		System.gc();
		SoundPlayer.flush();
		super.hideNotify();
    }
	protected void showNotify() {
		// Only a show that follows hideNotify unmutes, so the first display does not call
		// gcAndResume.
		if (hidden) {
			hidden = false;
			gcAndResume();
		}
	}

	public final void quit() {
		((Catan2) midlet).destroyApp(true);
		midlet.notifyDestroyed();
	}
    /**
     * 静音音频并回收内存。
     */
	public static void freeMemory() {
		SoundPlayer.setMuted(true);
		System.gc();
    }
    /**
     * 回收内存并解除静音。
     */
    public void gcAndResume() {
		System.gc();
		SoundPlayer.setMuted(false);
    }
    /**
     * 结束一帧：非回退模式下调用afterLoad()，然后清除按键状态。
     */
    public final void finishFrame() {
		if(fallbackMode)
		{
			Capabilities.clearKeys();
			return;
		}
		afterLoad();
		// Keys are cleared after afterLoad so that it can still see this frame's presses; fallback
		// mode clears them without running afterLoad.
		Capabilities.clearKeys();
    }
    /**
     * 每帧由finishFrame()调用。
     */
	protected abstract void afterLoad();
    /**
     * 在手机浏览器中打开"更多游戏"URL。
     */
	protected final void openMoreUrl() {
		if(moreUrl != null)openUrl(moreUrl);
    }
    /**
     * 记录按键按下。
     *
     * @param keyCode 按键码
     */
	protected void keyPressed(int keyCode) {
		Capabilities.pressKey(keyCode);
    }
    /**
     * 记录按键释放。
     *
     * @param keyCode 按键码
     */
	protected	void	keyReleased(int keyCode){
        	        Capabilities.releaseKey(keyCode);
   	}
    /**
     * 读取命名的应用程序属性。
     *
     * @param k 属性名称
     * @return 属性值，如果未设置则为null
     */
    public static String getProperty(String k) { return midlet.getAppProperty(k); }
    /**
     * 通过平台请求打开URL；失败时调用onOpenFailed()。
     */
	public final void openUrl(String u) {
		try {
			// A true result means the platform needs the MIDlet to exit before handling the
			// request, which is recorded in platformRequested.
			boolean i = midlet.platformRequest(u);
			if(i)platformRequested = true;
			} catch (Exception ex) {
				onOpenFailed();
			}
	}
    /**
     * 当无法打开URL时由openUrl调用。
     */
	protected abstract void onOpenFailed() ;
    /**
     * 记录已发出平台请求。
     */
	public static void markPlatformRequested() { platformRequested = true; }

    /**
     * paint sends every Throwable here, so a failing frame is stored and printed instead of
     * escaping from paint.
     */
    public static void recordError(Throwable errorObject) { lastError = errorObject;errorObject.printStackTrace(); }

}
