/*
 * Shows a portrait camera preview with a fingerprint guide box, takes a photo when the user taps,
 * and turns it into a fixed 330x440 grayscale image whose quality is scored before the user
 * accepts or retakes it. onCreate wires the views and listeners and opens the camera once CAMERA
 * permission is held. The SurfaceHolder callbacks then attach the preview, and configureCamera
 * picks picture and preview sizes and calls updateFocusArea to aim focus, metering and flash. A
 * tap runs autofocus, takePicture and processBytes, which crops, flips or rotates the photo by the
 * chosen CapFpDirec, saves a JPEG in private storage and records its name as the "fpname" extra on
 * the launching intent. The listeners share the cameraReady, previewing, focusing and flashOn
 * flags, and every call of finishWithResult is preceded by storing the direction under "fpDirect".
 */
package com.dravelin.fpcam.inds.capfplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravelin.feacapan.R;

import support.FpOverlay;
import support.SizeComparator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CapFpActivity
  extends Activity
  implements SurfaceHolder.Callback
{
  /**
   * findBestSize sets this to whichever of 4:3 or 16:9 is closer to the ratio it was asked for,
   * and uses it as its second-choice match. Being static, the value is shared by all instances of
   * the activity.
   */
  public static float aspectRatio = 1.77777778F;
  /**
   * The zoom the camera reports the first time configureCamera runs in this process. Later calls
   * add a fifth of the maximum zoom to this same base, not to the current zoom, so repeated
   * configuration does not keep zooming further in.
   */
  public static Integer savedZoom;
  /**
   * True once the camera has been opened. It is also cleared during a parameter change in
   * updateFocusArea and in the flash toggle, so taps that arrive in the meantime return early.
   */
  public boolean cameraReady = false;
  /**
   * Null until updateFocusArea first runs. That method treats null like true, lights the torch and
   * stores true.
   */
  public Boolean flashOn;
  public ImageView flashView;
  /**
   * Set when a tap starts autofocus and cleared by the focus callback or by retake. While it is
   * set, further taps are ignored. A focus result that arrives after retake has cleared it is
   * dropped.
   */
  public boolean focusing = false;
  /**
   * The result dialog built by processBytes. The confirm, cancel and retake listeners dismiss it
   * before finishing or resuming preview.
   */
  public AlertDialog dialog;
  public View.OnClickListener cancelListener;
  public ImageView backView;
  public TextView backText;
  public ImageView captureView;
  public ImageView recaptureView;
  public int screenWidth;
  public int screenHeight;
  public SharedPreferences prefs;
  public boolean navBarShown = false;
  public DialogInterface.OnClickListener confirmListener;
  public DialogInterface.OnClickListener retakeListener;
  public ImageView rotateView;
  public CapFpDirec direction;
  public String prefsName = "capfplib.inds.fpcam.dravelin.com";
  public String[] permissions = { "android.permission.CAMERA" };
  public FpView fpView;
  public Camera camera;
  public SurfaceHolder holder;
  public boolean previewing = false;
  /**
   * Score from FpAPI.GetFPQuality for the latest capture, shown in the result dialog. A score of
   * zero makes the dialog offer only the retake action. processBytes resets it to zero once the
   * dialog has been built.
   */
  public static int fpQuality = 0;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // 初始化
    super.onCreate(savedInstanceState);
    // 布局
    setContentView(R.layout.activity_cap_fp);
    // 当前设备是否存在虚拟按键
    Resources resources = getResources();
    // getIdentifier returns 0 when the platform has no such boolean resource. navBarShown then
    // stays false unless the system property below changes it.
    int navBarId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
    // 存在
    if (navBarId > 0) {
      navBarShown = resources.getBoolean(navBarId);
    }
    // 系统属性可覆盖虚拟按键设置
    try
    {
      // android.os.SystemProperties is reached by reflection. A "qemu.hw.mainkeys" value of "1"
      // hides the bar and "0" forces it shown. Any other value keeps the resource answer, and any
      // reflection failure is swallowed.
      Class classType = Class.forName("android.os.SystemProperties");
      Method getMethod = classType.getMethod("get", new Class[] { String.class });
      String navBarOverride = (String)getMethod.invoke(classType, new Object[] { "qemu.hw.mainkeys" });
      if ("1".equals(navBarOverride)) {
        navBarShown = false;
      } else if ("0".equals(navBarOverride)) {
        navBarShown = true;
      }
    }
    catch (Exception ignored) {}
    // 取得设备生产厂商
    String manufacturer = Build.MANUFACTURER;
    // 读取指纹大致采集方向
    prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // The capture direction is kept under "fpDirect" between launches and defaults to Left.
    // valueOf throws IllegalArgumentException if the stored text is not the name of a CapFpDirec
    // constant.
    String directStr = prefs.getString("fpDirect", "Left");
    direction = CapFpDirec.valueOf(directStr);
    // 存在虚拟按键
    if (navBarShown)
    {
      // The static FpOverlay.direction is assigned before the overlay is constructed.
      // FpOverlay.navBarHeight is read back further down only when a bar exists.
      FpOverlay.direction = direction;
      // 指纹视图
      View fpEle = findViewById(R.id.fpView);
      // 指纹采集方向
      new FpOverlay(fpEle, direction ); // 指纹视图操作类
    }

    // 实例化针对应用程序的当前状态的类Display获取类实例
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // 取得显示有关的信息
    DisplayMetrics defaultDisplay = new DisplayMetrics();
    // 获取相关显示信息
    wm.getDefaultDisplay().getMetrics(defaultDisplay);
    //绘制的宽度和高度，单位像素
    screenWidth = defaultDisplay.widthPixels;
    //绘制的宽度和高度，单位像素
    screenHeight = defaultDisplay.heightPixels;
    // 设置竖屏 ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 竖屏
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // 预览
    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    // Registering this activity as the surface callback makes surfaceCreated, surfaceChanged and
    // surfaceDestroyed attach, configure and release the camera as the preview surface comes and
    // goes.
    surfaceHolder.addCallback(this);
    // 图片
    backView = (ImageView) findViewById(R.id.fp_view_back);
    // 重新拍照按钮
    recaptureView = (ImageView) findViewById(R.id.recapture);
    captureView = (ImageView) findViewById(R.id.capture);
    backText = (TextView) findViewById(R.id.fp_tv_back);
    // 旋转
    rotateView = ((ImageView) findViewById(R.id.rotate));
    // 闪光灯
    flashView = ((ImageView) findViewById(R.id.flash));
    // 指纹方框
    fpView = ((FpView) findViewById(R.id.fpView));
    int navBarHeight = 0;
    if (navBarShown) {
      navBarHeight = FpOverlay.navBarHeight;
    }
    // The updateFocusArea call just below does nothing yet, because cameraReady stays false until
    // the camera is opened further down. configureCamera calls it again once the surface is ready.
    fpView.setDirection(direction, navBarHeight);
    // 设置聚焦区域
    updateFocusArea();
    
    // 方向 - 上下左右
    rotateView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        CapFpDirec direc = null;
        // Each tap advances the direction by ordinal: ordinal 0 becomes Top, 1 becomes Left and 2
        // becomes Right. Any other ordinal leaves direc null.
        switch (direction.ordinal())
        {
            case 0: 
                  // 箭头指向上边
                  direc = CapFpDirec.Top;
                  break;
            case 1: 
                  // 箭头指向左边
                  direc = CapFpDirec.Left;
                  break;
            case 2: 
                  // 箭头指向右边
                  direc = CapFpDirec.Right;
                  break;
         }
         fpView.destroyDrawingCache();
        // 切换
        direction = direc;
        // 设置旋转方向
        int navBarHeight = 0;
        // The overlay's static direction is kept in step only when a navigation bar exists,
        // matching onCreate. The box is then redrawn with the same bar offset, and focus is
        // re-aimed at it.
        if (navBarShown) {
          FpOverlay.direction = direction;
          navBarHeight = FpOverlay.navBarHeight;
        }
        // 处理指纹捕获列(指纹方框) 之旋转
        fpView.setDirection(direc, navBarHeight);
        // 更新聚焦区域
        updateFocusArea();
      }
    });
    
    // dialog confirm
    confirmListener = new DialogInterface.OnClickListener()
    {
      // Accepting the capture turns the torch off if it is lit and saves the direction. The
      // activity then finishes with RESULT_OK and the launching intent, whose "fpname" extra
      // processBytes set to the saved JPEG.
      public void onClick(DialogInterface dialogInterface, int which)
      {
        // FLASHMODE_ON 表示一直开启闪光灯 FLASHMODE_OFF 表示一直关闭闪光灯
        if (flashOn.booleanValue())
        {
          Camera.Parameters params = camera.getParameters();
          // 开启状态
          if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) { //torch
              // 关闭闪光灯
              params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
              camera.setParameters(params);
              // 标识
              flashOn = Boolean.valueOf(false);
          }
        }
        // 关闭对话框
        if (dialog != null) {
          dialog.dismiss();
        }
        // 获取编辑器
        SharedPreferences.Editor edit = prefs.edit();
        // 处理
        edit.putString("fpDirect", direction.name());
        // 提交
        edit.commit();
        // The returned intent carries fpname when a capture was saved.
        finishWithResult(RESULT_OK);
      }
    };

        
    // 返回
    cancelListener = new View.OnClickListener()
    {
      // The back image and the back text both run this listener. It performs the same torch-off
      // and direction-save steps as confirm, then finishes with RESULT_CANCELED.
      public void onClick(View view)
      {
        // FLASHMODE_ON 表示一直开启闪光灯 FLASHMODE_OFF 表示一直关闭闪光灯
        if (flashOn.booleanValue())
        {
          Camera.Parameters params = camera.getParameters();
          if (params.getFlashMode().equals("torch"))
          {
            params.setFlashMode("off");
            camera.setParameters(params);
            flashOn = Boolean.valueOf(false);
          }
        }
        // 关闭对话框
        if (dialog != null) {
          dialog.dismiss();
        }
        // 获取编辑器
        SharedPreferences.Editor edit = prefs.edit();
        // 处理
        edit.putString("fpDirect", direction.name());
        // 提交
        edit.commit();
        finishWithResult(RESULT_CANCELED);
      }
    };
    // 返回事件
    backView.setOnClickListener(cancelListener);
    backText.setOnClickListener(cancelListener);
    
    // dialog retake
    retakeListener = new DialogInterface.OnClickListener()
    {
      // Retake acts only while cameraReady is true. It relights the torch if flashOn says it
      // should be on but the camera reports off. It then deletes the previous capture, restarts
      // preview and clears focusing so the next tap can start autofocus again.
      public void onClick(DialogInterface dialogInterface, int which)
      {
        // 预览状态
        if (cameraReady)
        {
          // 闪光灯开启时
          if (flashOn.booleanValue())
          {
            Camera.Parameters params = camera.getParameters();
            if (params.getFlashMode().equals("off"))
            {
              params.setFlashMode("torch");
              camera.setParameters(params);
              flashOn = Boolean.valueOf(true);
            }
          }
          // 参数
          Intent intent = getIntent();
          if (intent != null)
          {
            // The name comes from the extra that processBytes puts on the launching intent.
            // deleteFile removes it from the same private files directory that openFileOutput
            // wrote to.
            String name = intent.getStringExtra("fpname");
            if (name != null)
            {
              // 删除指定文件
              deleteFile(name);
            }
          }
          // 打开预览
          camera.startPreview();
          // 预览状态
          previewing = true;
          // 聚焦
          focusing = false;
          // 恢复控件
          flashView.setEnabled(true);
          rotateView.setEnabled(true);
          fpView.setEnabled(true);
          // Hiding recapture and showing capture swaps the two buttons.
          recaptureView.setVisibility(View.INVISIBLE);
          // 控制拍照显示状态
          captureView.setVisibility(View.VISIBLE);

          // 放弃该次拍照采集的指纹资料
          if (dialog != null) {
            dialog.dismiss();
          }
        }
      }
    };
    // 闪光灯开关
    flashView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
         // The flash button switches between torch and off. Taps before the camera is open, or
         // while another parameter change holds cameraReady false, are dropped.
         if(!cameraReady) return;
         // 设置以防闪执行setParameters 多次有可能引起设备挂起
         cameraReady = false;
         Camera.Parameters params = camera.getParameters();
         String flash = params.getFlashMode();
         // Torch goes to off, and both off and on go to torch. Any other reported mode is written
         // back unchanged, and flashOn keeps its value.
         if (flash.equals("torch"))
         {
          params.setFlashMode("off");
          flashOn = Boolean.valueOf(false);
          } else if ((flash.equals("off")) || (flash.equals("on")))
          {
            params.setFlashMode("torch");
            flashOn = Boolean.valueOf(true);
          }
          camera.setParameters(params);
          // Preview is restarted after setParameters and marked as running. cameraReady is
          // released only after that.
          camera.startPreview();
          previewing = true;
          camera.getParameters().getFlashMode();
          // 处理完毕
          cameraReady = true;
        }
    });
    // 是否拥有用手机拍照，打开闪光灯等权限
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Request code 100 is the one onRequestPermissionsResult and onActivityResult act on.
      if (ContextCompat.checkSelfPermission(this, this.permissions[0]) != PackageManager.PERMISSION_GRANTED)
      {
        // 请求系统定制的权限申请框
        showPermissionDialog(new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // 请求权限
            ActivityCompat.requestPermissions(CapFpActivity.this,permissions, 100);
          }
        });
      }
      else
      {
        // 表明相机就绪
        cameraReady = true;
        // 打开摄像头
        camera = Camera.open();
      }
    }else{
      // Before runtime permissions, devices whose manufacturer is meizu get a trial open, read and
      // write of camera parameters, released right after. If that throws, a request with code 999
      // is issued; neither result handler here acts on it, since both check for 100. The camera is
      // then opened in every case.
      if(manufacturer.equalsIgnoreCase("meizu")){
          // 尝试打开 防止权限被禁
          Camera c = null;
          try{
              // 打开
              c = Camera.open();
              // 读取参数
              Camera.Parameters parameters = c.getParameters();
              // 设置
              c.setParameters(parameters);
          }catch(Exception e){
              //不能连接相机
              ActivityCompat.requestPermissions(CapFpActivity.this, permissions, 999);
          }
          // 释放摄像头
          if(c != null){
              // 释放
              c.release();
          }
      }
      // 表明相机已就绪
      cameraReady = true;
      // 打开摄像头
      camera = Camera.open();
    }


      
    // ~~~~~~~~~点击屏幕以及拍照~~~~~~~~~~~~~~~~~~~
    AutoFocusClickListener focusListener = new AutoFocusClickListener();
    // 拍照屏幕点击事件
    fpView.setOnClickListener(focusListener);
    // 专人拍照按钮捕获拍照事件
    captureView.setOnClickListener(focusListener);
  }
  
  /**
   * Used by both the guide box and the capture button. One tap runs autofocus and, if focus
   * succeeds, takes a JPEG and hands it to processBytes. When preview is not running, focusing is
   * still set, so further taps return early until retake clears it.
   */
  public class AutoFocusClickListener
    implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      // 尚在处理
      if (!cameraReady) {
        return;
      }
      // 正在聚焦
      if (focusing) {
        return;
      }
      // 将聚焦标识设置为true
      focusing = true;
      // 是否处于预览状态
      if (previewing)
      {
        // 开启自动聚焦模式
        camera.autoFocus(new Camera.AutoFocusCallback()
        {
          // If retake cleared focusing while autofocus was pending, this late result is ignored
          // instead of taking a picture.
          public void onAutoFocus(boolean success, Camera focusedCamera)
          {
            // 聚焦状态
            if (!focusing) {
              return;
            }
            // 标准自动聚焦设置为false
            focusing = false;
            // 获取聚焦有关的参数
            camera.getParameters().getFocusMode();
            // 聚焦成功后，进行拍照
            if (success)
            {
              // Only the JPEG callback does any work. The raw and postview callbacks are null, and
              // the shutter callback is empty.
              camera.takePicture(new Camera.ShutterCallback()
              {
                public void onShutter() {}
              }, null, null, new Camera.PictureCallback()
              {
                // Preview stops once the JPEG arrives and stays stopped while the result dialog is
                // open. Retake, or a capture that produces no image, restarts it.
                public void onPictureTaken(byte[] data, Camera pictureCamera)
                {
                  // 捕获相机推文结束预览
                  camera.stopPreview();
                  // 结束预览标识
                  previewing = false;
                  // 取消自动聚焦
                  camera.cancelAutoFocus();
                  // 照片处理
                  CapFpActivity.this.processBytes(data, data.length, camera);
                }
              });
            }
            else
            {
              // 没有获得焦点
              Toast.makeText(CapFpActivity.this, "focus fail", Toast.LENGTH_SHORT).show();
              // 取消自动聚焦的状态
              camera.cancelAutoFocus();
            }
          }
        });
      }
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 100 on Android 6.0 or later is handled here.
    if ((requestCode == 100) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
    {
      // 未授权
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
      {
        // A false answer is taken as a lasting denial, so the dialog offers a jump to this app's
        // settings page, and onActivityResult checks again on return. A true answer means the user
        // just declined, and the activity exits cancelled.
        boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
        // 权限请求
        if(!showRationale)// 禁用、重新授权
        {
          // 权限请求提示框
          showPermissionDialog(new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialogInterface, int which)
            {
              // 打开设置
              Intent intent = new Intent();
              // 应用设定
              intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
              // 本包路径
              intent.setData( Uri.fromParts("package", getPackageName(), null));
              // 跳转
              startActivityForResult(intent, 100);
            }
          });
        }
        else
        {
          // 保存指纹采集方向至系统偏好设定
          // 获取偏好编辑
          SharedPreferences.Editor edit = prefs.edit();
          // 设置键值名和数据
          edit.putString("fpDirect",direction.name());
          // 提交
          edit.commit();
          // 退出
          finishWithResult(RESULT_CANCELED);
        }
      }
      else
      {
        // 相机尚未就绪
        if (!cameraReady)
        {
          // 预览就绪
          cameraReady = true;
          // 打开预览
          camera = Camera.open();
          // surfaceCreated and surfaceChanged returned early while cameraReady was false, so
          // preview is attached here using the holder they saved. initCamera does nothing if no
          // surface exists yet, leaving that work to those callbacks. A failed setPreviewDisplay
          // drops cameraReady again.
          try
          {
             // 预览初始化
            initCamera(holder);
          }
          catch (IOException e){
              // 打印异常
              e.printStackTrace();
              // 预览失败
              cameraReady = false;
          }
        }
      }
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Reached when the user returns from the settings page opened with code 100. Permission is
    // checked again, and the dialog is shown again if it is still missing. Otherwise the camera is
    // opened and previewed as in onRequestPermissionsResult, unless that already happened.
    if ((requestCode == 100) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
    {
      if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED)
      {
        // 权限显示提示语
        showPermissionDialog(new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // Intent
            Intent intent = new Intent();
            // action
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // setting
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            // 打开此程序的详细设置页面
            startActivityForResult(intent, 100);
          }
        });
      }
      else
      {
        // 已就绪
        if (cameraReady) {
          return;
        }
        // 处理
        cameraReady = true;
        // 打开
        camera = Camera.open();
        try
        {
          // 初始化
          initCamera(holder);
        }
        catch (IOException e)
        {
          // 初始化失败
          e.printStackTrace();
          // 处理失败
          cameraReady = false;
        }
      }
    }
  }
  
  /**
   * Shows a non-cancelable explanation dialog. The positive button runs the caller's action,
   * either a permission request or a settings jump. The negative button saves the direction and
   * exits with RESULT_CANCELED. Clearing the buttons' transformation method after show stops any
   * all-caps transform, so the labels appear as written.
   */
  public final void showPermissionDialog(DialogInterface.OnClickListener confirmListener)
  {
    AlertDialog dialog = new AlertDialog.Builder(this)
      // 相机使用权限被禁用
      .setTitle(R.string.camera_disable)
      // 如果想继续使用，需要开启相机权限，点击"授权"按钮，跳转到设置页面开启相机权限
      .setMessage(R.string.camera_permi_text)
      // 确定
      .setPositiveButton(R.string.camera_permi_grant, confirmListener)
      // 取消
      .setNegativeButton(R.string.camera_permi_cancle, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialogInterface, int which)
        {
          // 获取编辑器
          SharedPreferences.Editor edit = prefs.edit();
          // 设置键值问题
          edit.putString("fpDirect", direction.name());
          // 提交
          edit.commit();
          // 回调退出
          finishWithResult(RESULT_CANCELED);
        }
      })
      // 对话框不可以取消
      .setCancelable(false).show();
    // message
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTransformationMethod(null);
    // cancle
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTransformationMethod(null);
  }
  
  /**
   * Only portrait-shaped surfaces (height at least width) with an open camera are configured.
   * configureCamera receives the screen size, not the surface size, to choose the preview ratio,
   * and then preview starts.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    this.holder  = holder;
    // 尚未就绪
    if(!cameraReady) return;
    // 竖直预览
    if(height < width) return;
    // 重新设计镜头输出分辨率
    configureCamera(camera,screenWidth,screenHeight);
    // 开启预览
    camera.startPreview();
    // 处于预览状态
    previewing = true;
  }
  
  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    // 初始化一个相机预览
    try
    {
      // Saves the holder for the permission paths and restores the guide-box paint that
      // surfaceDestroyed cleared. If the camera is allowed, it reopens it when surfaceDestroyed
      // released it. Display orientation 90 shows the sensor image upright in the portrait
      // activity but does not rotate the JPEG, so processBytes works on the photo in sensor
      // orientation.
      this.holder = holder;
      // 回到前台时恢复 surfaceDestroyed 清掉的画笔
      if (fpView.strokePaint == null) fpView.setDirection(direction, navBarShown ? FpOverlay.navBarHeight : 0);
      // 初始化未就绪
      if (!cameraReady) return ;
      // 回到前台时重新打开 surfaceDestroyed 释放的相机
      if (camera == null) camera = Camera.open();
      // 设置预览
      camera.setPreviewDisplay(holder);
      // 预览显示方向
      camera.setDisplayOrientation(90);
    }
    catch (IOException exception)
    {
      // 如果创建相机预览发生错误，记录错误图像
      exception.printStackTrace();
    }
  }
  
  /**
   * When the surface goes, an open camera is released and set to null, which surfaceCreated checks
   * before reopening it. The paint cleared here tells surfaceCreated to redo setDirection.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // 安全地释放相机对象可用的相机。
    if (cameraReady) {
      camera.release();
      camera = null;
    }
    fpView.strokePaint = null;
  }
  
  /**
   * The result carries the activity's own launching intent, so extras added to it, such as
   * "fpname", reach the caller.
   */
  public void finishWithResult(int resultCode)
  {
    // 数据处理
    setResult(resultCode, getIntent());
    // 回退
    super.finish();
  }
  
  /**
   * Makes three passes over the sorted sizes, each taking the first size whose width/height equals
   * a target exactly as a float: first the requested ratio, then the nearer of 4:3 and 16:9, then
   * 4:3. It returns null if none match. For ratio 16/9, |1.778-1.333| = 0.444 exceeds 0, so
   * aspectRatio becomes 16:9; a 1920x1080 size then matches on the first pass, because 1920f/1080f
   * and 16f/9f round to the same float.
   */
  public final Camera.Size findBestSize(List<Camera.Size> sizes, float ratio)
  {
    // 取最接近的标准宽高比
    if(Math.abs(ratio - 4/3f) > Math.abs(ratio - 16/9f)) aspectRatio = 16/9f;else aspectRatio = 4/3f;
    Iterator<Camera.Size> iterator = sizes.iterator();
    Camera.Size size = null;
    Camera.Size candidate;
    while (iterator.hasNext())
    {
      candidate = iterator.next();
      if (Float.compare((float) candidate.width / candidate.height, ratio) == 0)
      {
        size = candidate;
        break;
      }
    }
    // Example: a 2340x1080 screen gives a ratio of 2.167, which no camera size matches exactly. It
    // is nearer 16:9 (0.389 away) than 4:3 (0.833 away), so this pass looks for 16:9 sizes.
    if (size == null)
    {
      iterator = sizes.iterator();
      while (iterator.hasNext())
      {
        candidate = iterator.next();
        if (Float.compare((float) candidate.width / candidate.height, aspectRatio) == 0)
        {
          size = candidate;
          break;
        }
      }
    }
    if (size == null)
    {
      iterator = sizes.iterator();
     while(iterator.hasNext())
      {
          candidate = iterator.next();
          if(Float.compare((float) candidate.width / candidate.height, 4 / 3f) == 0){
              size = candidate;
              break;
          }
      }
    }
    return size;
  }
  
  /**
   * Picture size prefers 16:9 and falls back to the current picture size. Preview size follows the
   * screen's height/width ratio and is left unchanged when nothing matches. Zoom becomes savedZoom
   * plus maxZoom/5; for example, base 0 and maximum 99 give 19. Autofocus is chosen when
   * supported, and JPEG quality is set to 100 before one setParameters call; updateFocusArea then
   * writes its own parameters.
   */
  public final void configureCamera(Camera camera, int width, int height)
  {
     // 存储当前相机的参数。
    Camera.Parameters parameters = camera.getParameters();
    // 支持的图片分辨率
    List<Camera.Size> ss = parameters.getSupportedPictureSizes();
    // 图片分辨率排序
    Collections.sort(ss, new SizeComparator(this));
    // 查询出最佳的图片分辨率大小
    Camera.Size pic = findBestSize(ss, 16/9f);
    // 没有最佳大小
    if (pic == null)
    {
     // 取当前值
     pic=parameters.getPictureSize();
    }
    // 照片大小设定
    parameters.setPictureSize(pic.width, pic.height);
    // 镜头预览
    ss = parameters.getSupportedPreviewSizes();
    Collections.sort(ss, new SizeComparator(this));
    Camera.Size size = findBestSize(ss, (float) height / width);
    // 分辨率
    if (size != null)
    {
      // 最佳预览
      parameters.setPreviewSize(size.width, size.height);
    }
    // 支持变焦
    if (parameters.isZoomSupported())
    {
      // 变焦未保存
      if (savedZoom == null) {
        savedZoom = parameters.getZoom();
      }
      int maxZoom = parameters.getMaxZoom();
      maxZoom = maxZoom / 5;
      parameters.setZoom(savedZoom + maxZoom);
    }
    // 自动对焦
    if (parameters.getSupportedFocusModes().contains("auto")) {
      parameters.setFocusMode("auto");
    }
    // 图片质量
    parameters.setJpegQuality(100);
    // 设定
    camera.setParameters(parameters);
    // 更新聚焦区域
    updateFocusArea();
  }
  
  /**
   * Aims focus and metering at the guide box and applies the flash state in one setParameters
   * call. It holds cameraReady false meanwhile and returns at once if the camera is not open. The
   * box centre's offset from the view centre becomes a 300x300 area in the camera's area
   * coordinates, which run from -1000 to 1000 with 0 at the centre. The pixel offset is used
   * unscaled.
   */
  public void updateFocusArea()
  {
    // 初始化未就绪
    if (!cameraReady) {
      return;
    }
    // 处于未就绪
    cameraReady = false;
    // 中点
    fpView.getHeight();
    fpView.getCurrHeight();
    // 非正常位置
    if(fpView.centerPoint.equals(0, 0)){
      // A centre of (0,0) is treated as unset and replaced by the middle of the view. That gives a
      // zero offset and the area (-150,-150) to (150,150).
      fpView.centerPoint.set(fpView.getWidth() / 2, fpView.getCurrHeight() / 2);
    }
    // 居中点X
    int centerX = Math.abs(fpView.getWidth() / 2 - fpView.centerPoint.x);
    // 箭头朝右
    if (direction == CapFpDirec.Right) centerX = -centerX;
    // 居中点Y
    int centerY = -Math.abs(fpView.getCurrHeight() / 2 - fpView.centerPoint.y);
    // 摄像头参数
    Camera.Parameters params = camera.getParameters();
    // 聚焦及测光区域
    Rect rect = new Rect(centerX - 150, centerY - 150, centerX + 150, centerY + 150);
    // 设定聚焦区域
    if (params.getMaxNumFocusAreas() > 0)
    {
      List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
      // Example: view width 1080 and centre x 740 give |540-740| = 200, negated to -200 for Right,
      // so the area spans -350 to -50 on x. The y offset is always zero or negative. Weight 1000
      // is the highest the API accepts. The same area is used for focus and for metering, each
      // only when the camera supports at least one.
      focusAreas.add(new Camera.Area(rect, 1000));
      params.setFocusAreas(focusAreas);
    }
    // 测光测量准则
    if (params.getMaxNumMeteringAreas() > 0)
    {
      // 列表
      List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
      meteringAreas.add(new Camera.Area(rect, 1000));
      params.setMeteringAreas(meteringAreas);
    }
    // 设定归属闪光灯FLASHMODE_ON 表示一直开启闪光灯 FLASHMODE_OFF 表示一直关闭闪光灯
    // 未开启
    if ((flashOn != null) && (!flashOn.booleanValue()))
    {
      // 关闭
      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }
    else
    {
      // torch开启指示灯效果
      params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      // 开启
      flashOn = Boolean.valueOf(true);
    }
    // 图片质量设置为100%
    int quality = params.getJpegQuality();
    // 未达到最高图片质量
    if (quality != 100) {
      // Any flashOn other than an explicit false, including null on the first call, lights the
      // torch above. Quality 100 is set again in case the camera reports another value.
      params.setJpegQuality(100);
    }
    // 设定参数
    camera.setParameters(params);
    // 已处于就绪
    cameraReady = true;
  }
  
  /**
   * Attaches preview to a known surface, turns the display to portrait, configures the camera and
   * starts preview. With no holder yet it does nothing, leaving that work to the surface
   * callbacks. An IOException from setPreviewDisplay passes to the caller, which resets
   * cameraReady.
   */
  public final void initCamera(SurfaceHolder holder) throws IOException
  {
    if (holder == null) {
      return;
    }
    // 设置预览
    camera.setPreviewDisplay(holder);
    // 设定显示方向
    camera.setDisplayOrientation(90);
    // 配置镜头参数
    configureCamera(camera,screenWidth,screenHeight);
    // 开启预览
    camera.startPreview();
    // 处于预览状态
    previewing = true;
  }
  
  /**
   * Turns the JPEG into the 330x440 grayscale fingerprint image. The photo is decoded at half
   * size, and a window sized from the on-screen guide is cut beside the photo centre and flipped
   * by direction; Top captures are also turned to portrait. The result is scaled to 330x440,
   * scored, saved as a JPEG and shown in a result dialog. A failed decode or an OutOfMemoryError
   * restarts preview without a dialog.
   */
  public void processBytes(byte[] bytes, int jpgBufLength, Camera camera)
  {
      // 上下左右
    Bitmap finalBmp = null;
    float[] f = new float[3];
    Camera.Parameters parameters = camera.getParameters();
    parameters.getFocusDistances(f);
    // 垂直可见角度
    double fov = parameters.getVerticalViewAngle();
    Arrays.toString(f);
    parameters.getVerticalViewAngle();
    parameters.getZoom();
    try
    {
        // 解析二进制图片
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // 采样
        bitmapOptions.inSampleSize = 2;
        // 图片解析
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
        // 图片存在
        if (bitmap != null)
        {
          // inSampleSize 2 halves both dimensions, so a 3264x2448 JPEG decodes to 1632x1224. The
          // photo keeps the sensor orientation, so its width runs along the portrait view's
          // height.
          int phoWidth      = bitmap.getWidth();
          int phoHeight     = bitmap.getHeight();
          int previewHeight = fpView.getHeight();
          // 按指纹框在预览中的大小换算裁剪宽高
          int fWidth  = phoWidth * FpView.shapeHeight / previewHeight;
          // The crop's short side is the guide-box length scaled by photo width over view height,
          // and the long side is 4/3 of that. Example: photo width 1632, shapeHeight 600 and view
          // height 1920 give 1632*600/1920 = 510, and 510*4/3 = 680.
          int fHeight = fWidth * 4 / 3;
          if (f[1] != Float.POSITIVE_INFINITY){
              Math.tan(fov / 2.0 * (Math.PI / 180));
          }
          // yCrop
          Bitmap yCrop = Bitmap.createBitmap(fWidth, fHeight, Bitmap.Config.ARGB_8888);

          // 绘制
          Canvas canvas = new Canvas(yCrop);
          // 位置操作
          Rect xRect = new Rect();
          Rect yRect = new Rect();
          // With a navigation bar, half the difference between the view's current height and its
          // laid-out height shifts the source window along the photo's x axis, the axis that runs
          // along the screen's height.
          int navHeight = 0;
          if (navBarShown) {
            if (fpView.getCurrHeight() != 0) navHeight = fpView.getCurrHeight() - fpView.getHeight();
          }
          // 坐标原点
          if (direction == CapFpDirec.Left)
          {
            // 水平镜像
            canvas.scale(-1, 1, fWidth / 2.0F, fHeight / 2.0F);
            // Left: the source is fWidth wide and centred on x. It spans from 3/4 of fHeight above
            // the photo centre to 1/4 below; with photo height 1224 and fHeight 680, that is y 102
            // to 782. The canvas mirror flips it left to right as it is copied.
            xRect= new Rect(phoWidth / 2 - fWidth / 2 + navHeight / 2, phoHeight / 2 - fHeight * 3 / 4, phoWidth / 2 + fWidth / 2 + navHeight / 2, phoHeight / 2 + fHeight * 1 / 4);
            yRect = new Rect(0,0, fWidth, fHeight);
          } else if (direction == CapFpDirec.Right)
          {
            // Right: rotating 180 degrees and then mirroring horizontally amounts to a vertical
            // flip. The source window is reflected to run from 1/4 above to 3/4 below the centre.
            canvas.rotate(180, yCrop.getWidth() / 2.0F, yCrop.getHeight() / 2.0F);
            canvas.scale(-1, 1, fWidth / 2.0F, fHeight / 2.0F);
            xRect= new Rect(phoWidth / 2 - fWidth / 2 + navHeight / 2, phoHeight / 2 - fHeight * 1 / 4, phoWidth / 2 + fWidth / 2 + navHeight / 2, phoHeight / 2 + fHeight * 3 / 4);
            yRect = new Rect(0,0, fWidth, fHeight);
          } else if (direction == CapFpDirec.Top) {
            // Top: the crop bitmap is rebuilt with its sides swapped, and a fresh canvas flips it
            // vertically. The source runs on x from 7/8 of fHeight before the centre to 1/8 after
            // it, and is fWidth tall, centred on y.
            yCrop = Bitmap.createBitmap(fHeight, fWidth, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(yCrop);
            canvas.scale(1, -1, fHeight / 2.0F, fWidth / 2.0F);
            xRect= new Rect(phoWidth / 2 - fHeight * 7 / 8, phoHeight / 2 - fWidth / 2, phoWidth / 2 + fHeight * 1 / 8, phoHeight / 2 + fWidth / 2);
            yRect = new Rect(0,0, fHeight, fWidth);
          }
          // 移动
          canvas.drawBitmap(bitmap, xRect, yRect, null);
          if (direction == CapFpDirec.Top)
          {
            // 处理角度屏旋 ，给默认左右手，方便公共库处理
            Matrix m = new Matrix();
            // Rotating by -90 degrees turns the Top crop from fHeight x fWidth into fWidth x
            // fHeight, so every direction leaves here with the same shape. The intermediate bitmap
            // is recycled only if createBitmap returned a new one.
            m.postRotate(-90);
            Bitmap bmp2 = Bitmap.createBitmap(yCrop, 0, 0, yCrop.getWidth(), yCrop.getHeight(), m, true);
            if ((bmp2 != yCrop) && (!yCrop.isRecycled()))
            {
              yCrop.recycle();
            }
            yCrop = bmp2;
          }
          // The decoded photo is not needed once copied, so it is recycled here to free memory
          // before the scaled copy is made.
          if (!bitmap.isRecycled()) {
            bitmap.recycle();
          }
          // 图片处理是否就绪
          if(yCrop == null){
              finalBmp = null;
          }else{
              // 图片宽高
              int cropedWidth  = yCrop.getWidth();
              int cropedHeight = yCrop.getHeight();
              // Scales to exactly 330x440. For a 510x680 crop both factors are about 0.647, so the
              // 3:4 shape is kept. A filter of false means no smoothing while scaling.
              Matrix m = new Matrix();

              // 水平缩放 垂直缩放 进行比例计算
              float sx = ((float) 330 / cropedWidth);
              float sy = ((float) 440 / cropedHeight);
              m.postScale(sx, sy);
              finalBmp=Bitmap.createBitmap(yCrop, 0, 0, cropedWidth, cropedHeight,m,false);
              if (!yCrop.isRecycled()) yCrop.recycle();
         }
          // 获取图片
          byte[] yBytesc = bitmapToGray(finalBmp);

          // The score is computed on the 330x440 gray buffer and comes back in the single byte of
          // this array.
          byte[] fingerQuality = new byte[1];
          // 计算指纹图像质量
          FpAPI.GetFPQuality(330, 440, yBytesc, fingerQuality);
          fpQuality = fingerQuality[0];
        }else{
            // 提示一下
            Toast.makeText(CapFpActivity.this.getApplicationContext(), "Decode JPG Failed", Toast.LENGTH_SHORT).show();
        }
    }catch (OutOfMemoryError e){
        finalBmp = null;
        // 指纹特征捕获失败
        Toast.makeText(CapFpActivity.this, "memory out", Toast.LENGTH_SHORT).show();
    }
   
    // Without an image there is nothing to save or score. Preview resumes and the controls stay
    // enabled, so the user can tap again.
    if (finalBmp == null) {
      // 恢复预览，可重新拍照
      camera.startPreview();
      previewing = true;
      return;
    }

    // The file is named by capture time in milliseconds and written to the app's private files
    // directory at JPEG quality 100.
    String fpFileName = "capfp" + System.currentTimeMillis() + ".jpg";
    try{
      FileOutputStream output = openFileOutput(fpFileName, Context.MODE_PRIVATE);
      finalBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
      if (output != null) output.close();
      // The name goes on the launching intent, where finishWithResult returns it to the caller and
      // retake finds it to delete. If saving fails, the score is forced to 0, so only retake is
      // offered.
      getIntent().putExtra("fpname", fpFileName);
    }catch (FileNotFoundException e){
      e.getMessage();
      // 未保存：质量记为0，只能重拍
      fpQuality = 0;
    }catch (IOException e){
      e.getMessage();
      fpQuality = 0;
    }

    // 点击拍照按钮，拍照之后，屏幕定住了，禁止手指头在上面点
    rotateView.setEnabled(false);
    // The preview stays frozen on the capture, so rotating and tapping the box are disabled and
    // the capture button is swapped for recapture until retake restores them.
    fpView.setEnabled(false);
    captureView.setVisibility(View.INVISIBLE);
    recaptureView.setVisibility(View.VISIBLE);
      // 显示采集的指纹特征
    AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);

    TextView textView = new TextView(this);
    // The message shows the score after the quality label; for example, a score of 57 ends the
    // second line with 57.
    String msg = getResources().getString(R.string.dialog_msg) + "\n" + getResources().getString(R.string.dialog_msg_qty) + fpQuality ;
    textView.setText(msg);

    textView.setPadding(10, 30, 10, 30);
    textView.setGravity(Gravity.CENTER);
    textView.setTextColor(Color.BLACK);
    builder.setView(textView);
      
    int quality = fpQuality;
    // With score 0, only a negative button is added, labelled with dialog_btn_yes but running
    // retakeListener. Otherwise dialog_btn_yes confirms and dialog_btn_no retakes.
    // setCancelable(false) forces one of these choices.
    int ss = R.string.dialog_btn_yes;
    Resources rr;
    // 质量为0时只显示重拍按键
    if(quality == 0){
       rr = getResources();
    }else{
        // 对话框事件
        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_yes), confirmListener);
        ss = R.string.dialog_btn_no;
        // 对话框其他控件
        rr = getResources();
    }
    // 重拍或者取消按键
    builder.setNegativeButton(rr.getString(ss), retakeListener);
    builder.setCancelable(false);
    dialog = builder.create();
    // 对话框窗口
    Window win = dialog.getWindow();
    // 窗口属性
    WindowManager.LayoutParams params = win.getAttributes();
    params.x = 0;
    params.y = (screenHeight / 4);
    // The window is offset on y by a quarter of the screen height, for example 480 px on a 1920 px
    // screen. It is drawn at 70 percent opacity.
    params.alpha = 0.7f;
    // 设定
    win.setAttributes(params);

    // Reset for the next capture; the score has already been copied into the message and into
    // quality.
    fpQuality = 0;
    dialog.show();
      // 设置字体颜色
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLUE);
    // getButton only returns the buttons after show has created them, so the colours are set here.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
  }


    // 图片转灰度
    public final byte[] bitmapToGray(Bitmap bitmapCrop)
    {
        // 大小为图片字节缓存大小
        int size = bitmapCrop.getRowBytes() * bitmapCrop.getHeight();
        // 容器
        ByteBuffer localByteBuffer = ByteBuffer.allocate(size);
        // 数据
        bitmapCrop.copyPixelsToBuffer(localByteBuffer);
        // 高度 / 宽度
        int h = bitmapCrop.getHeight();
        // Each pixel is read with getPixel and written in row-major order at index y*w+x. Alpha is
        // ignored.
        int w = bitmapCrop.getWidth();
        // 字节数组
        byte[] yBytesc = new byte[h * w];
        // 灰度处理
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int pixelColor = bitmapCrop.getPixel(x, y);
                int pixelAlpha = Color.alpha(pixelColor);
                int red = Color.red(pixelColor);
                int green = Color.green(pixelColor);
                int blue = Color.blue(pixelColor);
                // Uses the Rec. 601 luma weights. Example: red 200, green 100 and blue 50 give
                // 59.8+58.7+5.7 = 124.2, truncated to 124.
                double gray = red * 0.299D + green * 0.587D + blue * 0.114D;
                // The cast keeps the low 8 bits, so levels 128 to 255 are stored as negative bytes
                // with the same bit pattern; for example, 200 becomes -56.
                yBytesc[(y * w + x)] = ((byte)(int)gray);
            }
        }
        // 数据
        return yBytesc;
    }
}
