/*
 * Shows the camera preview through OpenGL ES 2.0 and draws video and picture widgets over a
 * recognized target, driven by recognition callbacks from native code. Surface callbacks open and
 * close the camera. The inner renderer sets the preview size once, draws the background and
 * widgets each frame, and receives onRecognized, onTracking and onLost through the ProcessListener
 * that getProcessListener returns. Those callbacks set the shared state at once but queue every
 * change to widgetList onto the GL thread, where onDrawFrame reads it. A video that is not yet on
 * disk is reported to the listener, and loadEndPlayVideos later adds it using the marker size
 * saved at recognition.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.HiarqCameraCalib;
import com.drasarex.sdk.core.HiarqMarkerInfo;
import com.drasarex.sdk.core.HiarqTargetInfo;
import com.drasarex.sdk.core.NativeInterface;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.entrty.AlbumList;
import com.drasarex.sdk.thread.ProcessListener;
import com.drasarex.sdk.utils.CollectionUtils;
import com.drasarex.sdk.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView {
    /**未识别状态**/
    private static final int STATE_NONE = 0;

    /**识别状态**/
    private static final int STATE_RECOGNIZED = 1;

    /**追踪状态**/
    private static final int STATE_TACKED = 2;

    /**丢失状态**/
    private static final int STATE_LOST = 3;

    /**
     * 当前绘制卡片的状态，有效值为STATE_NONE，STATE_RECOGNIZED，STATE_TACKED，STATE_LOST
     */
    private int state = STATE_NONE;

    /**记录识别过程中相地址**/
    long hiarCPtr;
    /**
     * Native handle passed to hiarqGetMarkerInfo to look up a recognized marker's name and size;
     * like hiarCPtr it stays 0 until setHiarCPtr is called.
     */
    long galleryCptr;
    /**
     * Application context, later handed to each Picture that is created.
     */
    Context mContext;
    /**
     * Held so getProcessListener can hand this same renderer instance to the recognition side.
     */
    MyRenderer mRenderer;

    /**
     * 管理识别过程中绘制请求的list
     */
    List<Widget> widgetList = new ArrayList<>();

    /**视频的宽**/
    private int width;

    /**视频的高**/
    private int height;

    /**
     * Optional; every call site checks it for null, so recognition events are dropped while it is
     * unset.
     */
    private RecoStatueListener recoStatueListener;
    /**
     * Optional; notified when the camera opens in surfaceCreated and again when the preview starts
     * in onSurfaceChanged, so onOpenSucceed can arrive more than once per surface.
     */
    private OpenCameraListener openCameraListener;

    /**
     * onReco reports whether a local video exists for the recognized id, onLoadVideo asks for a
     * missing file that loadEndPlayVideos later picks up, and onLost follows a cleared widget
     * list.
     */
    public interface RecoStatueListener {
        void onReco(boolean hasVideo,int arsID);
        void onLoadVideo(int arsID, String name);
        void onTark();
        void onLost();
    }

    public interface OpenCameraListener {
        void onOpenSucceed();
        void onOpenError();
    }

    /**
     * 图册列表，查询配套效果图片时使用
     */
    private AlbumList albumList;

    /**
     * The client version has to be set before setRenderer, which starts the GL thread; continuous
     * mode redraws the camera background every frame without requestRender.
     */
    public MyGLSurfaceView(Context context, RecoStatueListener recoStatueListener) {
        super(context);
        mContext = context.getApplicationContext();
        setEGLContextClientVersion(2);
        this.recoStatueListener = recoStatueListener;
        mRenderer = new MyRenderer();
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Both handles should be set before the surface changes and before recognition starts, since
     * onSurfaceChanged passes hiarCPtr to hiarqSetCameraInfo and onRecognized passes galleryCptr
     * to hiarqGetMarkerInfo.
     */
    public void setHiarCPtr(long hiarCPtr,long galleryCptr){
        this.hiarCPtr = hiarCPtr;
        this.galleryCptr = galleryCptr;
    }

    public void setRecoStatueListener(RecoStatueListener recoStatueListener){
        this.recoStatueListener = recoStatueListener;
    }

    public void setOpenCameraListener(OpenCameraListener listener) {
        openCameraListener = listener;
    }

    /**
     * 设置图册列表
     * @param albumList
     */
    public void setAlbumList(AlbumList albumList) {
        this.albumList = albumList;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // A return of 0 counts as success; any other value reports onOpenError.
        int resulet = CameraSource.Instance().openCamera(1);
        if (resulet == 0){
            if (openCameraListener != null) {
                openCameraListener.onOpenSucceed();
            }
        }else {
            if (openCameraListener != null) {
                openCameraListener.onOpenError();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // The preview is stopped before the camera is closed; this runs from the surface callback,
        // not on the GL thread.
        CameraSource.Instance().stopPreview();
        CameraSource.Instance().closeCamera();
        Log.i("MyRenderer", "surfaceDestroyed: ");
        // Each widget is stopped and each video is also released, then the list is emptied so a
        // new surface starts with nothing to draw.
        for (Widget widget:widgetList) {
            widget.stop();
            if (widget instanceof Video){
                ((Video) widget).release();
            }
        }
        widgetList.clear();
    }

    /**
     * Serves as the GL renderer, run on the GL thread, and as the ProcessListener, whose callbacks
     * defer their list work to that thread through queueEvent.
     */
    class MyRenderer implements Renderer,ProcessListener{

        /**
         * Set only after a preview size and calibration have been applied, so the native size
         * query runs once per renderer; it stays false when no sizes are available and is retried
         * on the next surface change.
         */
        private boolean cameraHasConfig = false;
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            RendererController.Instance().init();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Inside this method width and height are the parameters, the surface size, not the
            // outer fields that hold the marker size.
            GLES20.glViewport(0,0,width,height);
            Util.Instance().setScreenSize(width,height);
            RendererController.Instance().configScreen(width,height);
            if(!cameraHasConfig){
                Integer index = -1;
                HiarqCameraCalib calib = new HiarqCameraCalib();
                List<Camera.Size> sizeList = CameraSource.Instance().getSupportsSizes();
                if (sizeList != null){
                    // The native call picks the preferred preview size from the list, returns
                    // its index and fills calib; the same size and calibration are then passed to
                    // both CameraSource and the native side.
                    index = NativeInterface.hiarqGetPreferredCameraInfo(sizeList,index,calib);
                    // The index returned by the native call selects the size, not the -1 passed
                    // in.
                    Camera.Size size = sizeList.get(index);
                    CameraSource.Instance().setPreviewSize(size.width,size.height);
                    CameraSource.Instance().setCalibInfo(calib);
                    // The result is only logged; cameraHasConfig becomes true whatever it returns.
                    int result = NativeInterface.hiarqSetCameraInfo(hiarCPtr,size,calib);
                    Log.i("video", "onSurfaceChanged:setcamerainfo result: "+result + "---sizeW:"+size.width +"---sizeH:"+size.height);
                    cameraHasConfig = true;
                }else{
                    cameraHasConfig = false;
                }
            }
            // The preview is started on every surface change, rotations included, and each outcome
            // is reported again through openCameraListener.
            int result = CameraSource.Instance().startPreview();
            if (result != 0) {
                if (openCameraListener != null) {
                    openCameraListener.onOpenError();
                }
            } else {
                if (openCameraListener != null) {
                    openCameraListener.onOpenSucceed();
                }
            }
            //屏蔽OpenGL默认剔除显示效果
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Depth and colour are cleared each frame and the camera image is drawn first, so
            // widgets land on top of it.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            RendererController.Instance().drawVideoBackground();
            for (Widget widget:widgetList) {
                // Widgets are added with fitToDraw false and become drawable only once onTracking
                // supplies a pose, so a recognized but untracked target shows nothing; drawing
                // follows the list order set by CollectionUtils.sortWidget.
                if (widget.fitToDraw()) {
                    if (widget instanceof Video) {
                        if (((Video) widget).isPlaying()) {
                            widget.draw();
                        } else {
                            widget.draw();
                        }
                    } else {
                        widget.draw();
                    }
                }
            }
        }

        private boolean fileExists = false;

        /**
         * Evaluated once, when the renderer is built in the view's constructor, so a later change
         * to the video path in Data is not picked up.
         */
        String rootPath = Data.getInstance().getVideoPath() + File.separator;

        /**
         * 在GL线程中执行任务，控制视频播放和图片显示
         */
        @Override
        public void onRecognized(final HiarqTargetInfo targetInfo) {
            // state is written here on the calling thread, before the queued work runs;
            // loadEndPlayVideos reads it later on the GL thread.
            state = STATE_RECOGNIZED;
            Log.i("MyRenderer", "onRecognized: ");
            // All widget list changes are queued to the GL thread so they do not interleave with
            // onDrawFrame iterating the same list.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    HiarqMarkerInfo markerInfo = new HiarqMarkerInfo();
                    Log.i("MyRenderer", "run: galleryCptr："+galleryCptr+"---markerIndex："+targetInfo.markerIndex);
                    NativeInterface.hiarqGetMarkerInfo(galleryCptr, targetInfo.markerIndex, markerInfo);
                    if (markerInfo.name != null) {
                        // The marker name is expected to be a decimal id; for any other name
                        // Integer.valueOf throws NumberFormatException inside this GL-thread task.
                        int arsId = Integer.valueOf(markerInfo.name);
                        Widget widget = new Video();
                        if (widget instanceof Video) {
                            // For example arsId 12 gives the file 12.mp4 under the video path.
                            File file = new File(rootPath + arsId + ".mp4");
                            Log.i("MyRenderer", "run: file:" + file.toString());
                            if (file.exists()) {
                                if (recoStatueListener != null) {
                                    recoStatueListener.onReco(true,arsId);
                                }
                                // The widget takes the marker's width and height and stays hidden
                                // until the next onTracking call.
                                widget.setWidth(markerInfo.width);
                                widget.setHeight(markerInfo.height);
                                widget.setFitToDraw(false);
                                ((Video) widget).setDataSource(file.getPath());
                                widgetList.add(widget);
                                //创建图片控件
                                int effectId = 0;
                                // An effect id of 0, or no album list, means no picture is added
                                // next to the video.
                                if (albumList != null) {
                                    effectId = albumList.getEffectIDByArsID(arsId);
                                }
                                if (effectId != 0) {
                                    Picture pic = new Picture(mContext);
                                    pic.setWidth(markerInfo.width);
                                    pic.setHeight(markerInfo.height);
                                    pic.init(effectId);
                                    pic.setFitToDraw(false);
                                    widgetList.add(pic);
                                }
                                Log.i("Video", "run: markerInfo.width:" + markerInfo.width + "----markerInfo.height：" + markerInfo.height);
                            } else {
                                // When the video is missing, the marker size is saved in the outer
                                // width and height for loadEndPlayVideos, and the listener is
                                // asked to load 12.mp4 for arsId 12; these steps are skipped when
                                // no listener is set.
                                if (recoStatueListener != null){
                                    recoStatueListener.onReco(false, arsId);
                                    width = markerInfo.width;
                                    height = markerInfo.height;
                                    recoStatueListener.onLoadVideo(arsId, arsId + ".mp4");
                                }
                            }
                        }
                        //置换顺序
                        CollectionUtils.sortWidget(widgetList);
                    }
                }
            });
        }
        @Override
        public void onTracking(HiarqTargetInfo targetInfo) {
            // Each tracking callback applies the latest pose to every widget in the list,
            // including widgets added since the previous call.
            state = STATE_TACKED;
            Log.i("MyRenderer", "onTracking: ");
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    for (Widget widget:widgetList) {
                        widget.setParentMVMatirx(targetInfo.pose);
                        widget.setFitToDraw(true);
                    }
                }
            });
        }
    
        @Override
        public void onLost(HiarqTargetInfo targetInfo) {
            Log.i("MyRenderer", "onLost: ");
            // While the state stays lost, a video download that finishes is ignored by
            // loadEndPlayVideos until the target is recognized again.
            state = STATE_LOST;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Widgets are stopped and discarded on loss, so a later recognition rebuilds
                    // them as new widgets.
                    for (Widget widget:widgetList) {
                        widget.stop();
                    }
                    widgetList.clear();
                    if (recoStatueListener != null) {
                        recoStatueListener.onLost();
                    }
                }
            });
        }

        public void setFileExists(boolean exists){
            fileExists = exists;
        }
    }

    /**
     * Returns the inner renderer so the recognition side can deliver onRecognized, onTracking and
     * onLost to it.
     */
    public ProcessListener getProcessListener(){
        return mRenderer;
    }

    /**加载下载完成的视频文件，识别或追踪状态下在widgetlist中添加绘制请求
     * @param filepath 视频文件路径，文件名为“标签的名称.mp4”
     */
    public void loadEndPlayVideos(final String filepath){
        Log.i("MyRenderer", "loadEndPlayVideos: ");
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The state is checked when the queued task runs, not when this method is called,
                // so a loss in between drops the video.
                if (state == STATE_TACKED || state == STATE_RECOGNIZED) {
                    Widget widget = new Video();
                    if (widget instanceof Video) {
                        File file = new File(filepath);
                        Log.i("MyGLSurfaceView", "run: " + filepath);
                        Log.i("MyRenderer", "loadEndPlayVideosrun: exists" + file.exists());
                        if (file.exists()) {
                            ((Video) widget).setDataSource(filepath);
                            // Uses the marker size saved by onRecognized when the file was
                            // missing; if no size was ever saved, both are still 0.
                            widget.setWidth(width);
                            widget.setHeight(height);
                            widget.setFitToDraw(false);
                            widgetList.add(widget);
                            // The id comes from the file name before its first dot: "12.mp4"
                            // splits into "12" and "mp4", giving 12; a non-numeric prefix throws
                            // NumberFormatException.
                            String[] split = file.getName().split("\\.");
                            int arsId = Integer.valueOf(split[0]);
                            if (recoStatueListener != null) {
                                recoStatueListener.onReco(true,arsId);
                            }

                            //创建图片控件
                            int effectId = 0;
                            if (albumList != null) {
                                effectId = albumList.getEffectIDByArsID(Integer.valueOf(split[0]));
                            }
                            // Same picture rule as in onRecognized: an effect id of 0 adds only
                            // the video.
                            if (effectId != 0) {
                                Picture pic = new Picture(mContext);
                                pic.setWidth(width);
                                pic.setHeight(height);
                                pic.init(effectId);
                                pic.setFitToDraw(false);
                                widgetList.add(pic);
                            }
                        }
                    }
                    //置换绘制顺序
                    CollectionUtils.sortWidget(widgetList);
                }
            }
        });
    }

}
