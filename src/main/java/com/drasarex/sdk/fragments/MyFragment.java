/*
 * Shows the signed-in user's profile screen: the name, the portrait, the size of the video cache
 * and the unread message count, with actions to clear the cache, sign out, rename, change the
 * password, read messages and open the about page. A portrait change runs as a chain: tapping the
 * photo opens a popup, the camera or album result goes to onActivityResult, which starts a crop
 * into cropFile, and upLoading sends a compressed copy and on success moves cropFile over
 * portraitFile. initData creates cameraFile and cropFile, so taking a photo and cropping depend on
 * it having run first. Each network call is registered under a tag in RxApiManager, and onDestroy
 * cancels all three tags. msgCount mirrors the new-message count held by the Data singleton.
 */
package com.drasarex.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasarex.sdk.R;
import com.drasarex.sdk.activity.AboutActivity;
import com.drasarex.sdk.activity.LoginActivity;
import com.drasarex.sdk.activity.MainActivity;
import com.drasarex.sdk.activity.ModifyPasswordActivity;
import com.drasarex.sdk.activity.MsgActivity;
import com.drasarex.sdk.activity.RenameActivity;
import com.drasarex.sdk.base.BaseFragment;
import com.drasarex.sdk.dataManager.Data;
import com.drasarex.sdk.dataManager.EffectManager;
import com.drasarex.sdk.dataManager.SharedPreferencesManager;
import com.drasarex.sdk.entrty.PortraitResult;
import com.drasarex.sdk.entrty.SimpleRes;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.CameraPhotoUtils;
import com.drasarex.sdk.utils.DataClearUtils;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.sdk.utils.ToastUtils;
import com.drasarex.sdk.widget.CircleNoMaginImageView;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

import okhttp3.ResponseBody;

import rx.Subscription;

public class MyFragment extends BaseFragment {
    /**
     * Request codes 1001 to 1004 let onActivityResult tell which launched activity returned; the
     * rename flow uses MainActivity's own code, so that value must not equal any of these.
     */
    public static final int CAMERA_REQUEST_CODE = 1001;
    public static final int CROP_CODE = 1002;
    public static final int REQUEST_ALBUM_CODE = 1003;
    public static final int INTENT_MAIN_MSG = 1004;
    private RelativeLayout mCleanBtn, mMoreBtn, layoutMsg, layoutModifyPwd,layoutAboutUs;
    private Button mExitBtn;
    private TextView cacheTextView;
    private ImageButton nameEdit;
    private TextView userNameTextView,tvMsg;
    private CircleNoMaginImageView ivUserIcon;
    private Context myFragmentContext;
    private View mRootView;
    /**
     * Last known unread count, copied from Data; reset to 0 as soon as the message screen is
     * opened.
     */
    private int msgCount = 0;
    /**
     * Photo-source chooser; a new instance is built on every tap of the photo, and it is dismissed
     * after each activity result and when the view is destroyed.
     */
    PopupWindow popupWindow;

    /**
     * cameraFile receives the full camera picture and cropFile the cropped result, which later
     * becomes the portrait; both are created in initData inside the external cache directory.
     */
    private File cameraFile,cropFile;
    /**
     * Local cached copy of the portrait, named after the last path segment of the portrait path;
     * it stays null until initData finds a portrait or an upload succeeds.
     */
    private File portraitFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentContext = getContext();
        // The inflated root is kept, so a later onCreateView returns the same view instead of
        // inflating again, while the context is refreshed on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_my, container, false);
        }
        return mRootView;
    }

    @Override
    protected void initViews(View rootView) {
        mCleanBtn = rootView.findViewById(R.id.layout_clear);
        mExitBtn = rootView.findViewById(R.id.btn_exit);
        cacheTextView = rootView.findViewById(R.id.tv_cache_size);
        nameEdit = rootView.findViewById(R.id.rename);
        userNameTextView = rootView.findViewById(R.id.user_name);
        ivUserIcon = rootView.findViewById(R.id.my_photo);
        tvMsg = rootView.findViewById(R.id.tv_msg_count);
        layoutMsg = rootView.findViewById(R.id.layout_msg);
        layoutModifyPwd = rootView.findViewById(R.id.layout_modifyPassword);
        layoutAboutUs = rootView.findViewById(R.id.layout_about);
    }


    @Override
    protected void initListeners() {
        layoutModifyPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ModifyPasswordActivity.class);
                startActivity(intent);
            }
        });
        layoutMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MsgActivity.class);
                startActivityForResult(intent, INTENT_MAIN_MSG);
                ((MainActivity) getActivity()).hideRedDot();
                msgCount = 0;
                Data.getInstance().setNewMesCount(0);
                tvMsg.setVisibility(View.GONE);
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
            }
        });

        mCleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the video directory, asks MainActivity to refresh, wipes the
                // downloader's task records and the cached album list, then sets the size label to
                // zero directly instead of measuring again.
                DataClearUtils.deleteDir(new File(Data.getInstance().getVideoPath()));
                //通过Toast提示用户缓存清理成功

                ToastUtils.showVerticalToast(getActivity().getApplicationContext(), "清理成功", false);
                ((MainActivity) getActivity()).setNeedrefresh(true);

                FileDownloader.getImpl().clearAllTaskData();
                Data.getInstance().setAlbumList(null);

                cacheTextView.setText("0.00MB");

            }
        });
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-out request is sent with the app signing values and the current token,
                // and local logout continues at once without waiting for the reply. The token is
                // read here, so this call must stay above setApiManager(null), which removes the
                // object that supplies it.
                Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).createBaseApi().signOut(
                        GetTakenUtil.appKey,
                        GetTakenUtil.nonce,
                        GetTakenUtil.timestamp,
                        GetTakenUtil.signature,
                        UserInfoManager.getUserInfoManager().getApiManager().getToken(), new BaseSubscriber<SimpleRes>(getActivity(), false) {
                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable e) {
                                Log.i("MyFragment", "onError: " + e);
                            }

                            @Override
                            public void onNext(SimpleRes baseResponse) {
                                // Only a retCode of 0 shows the toast; any other code and onError
                                // just log.
                                if (baseResponse.getRetCode() == 0) {
                                    ToastUtils.showShort(getActivity().getApplicationContext(), "退出成功", true);
                                }
                            }
                        });

                // Registered under "signOut" so onDestroy can cancel it by that tag.
                RxApiManager.get().add("signOut", sub);
                Intent intent = new Intent(myFragmentContext, LoginActivity.class);
                // Clears the in-memory user, the saved login, the effects and the shared data
                // before opening the login screen, so nothing from this account carries over.
                UserInfoManager.getUserInfoManager().setApiManager(null);
                SharedPreferencesManager.clearLogindata(getActivity().getApplicationContext());
                UserInfoManager.getUserInfoManager().clear();
                EffectManager.clear(getActivity().getApplicationContext());
                Data.getInstance().clearData();
                intent.putExtra("mytologin", true);
                startActivity(intent);
                // Finishing the host removes the signed-in screen from the back stack, so pressing
                // back from login cannot return to it.
                getActivity().finish();


            }


        });

        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(myFragmentContext, RenameActivity.class);
                // The result comes back under MainActivity.INTENT_CALL_BACK_CODE_RENAME, and
                // onActivityResult refreshes the name only on RESULT_OK.
                startActivityForResult(intent, MainActivity.INTENT_CALL_BACK_CODE_RENAME);
            }
        });
        layoutAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Builds the popup, wires its camera, album and cancel buttons, shows it at the bottom of the
     * activity's layout_main view and dims the window to 0.3 until it is dismissed.
     */
    private void showPopupWindow() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_popupwindow_bg, null);
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        View takePhoto = view.findViewById(R.id.btn_camera);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        //相册
        View goAlbum = view.findViewById(R.id.btn_album);
        goAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAlbum();
            }
        });
 /*后退事件*/
        View cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setAnimationStyle(R.style.anim_popupwindow);
        // PopupWindow needs a non-null background to close on an outside touch or the back key on
        // older Android versions; outside touch and focus are turned on here for that.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation((View) getActivity().findViewById(R.id.layout_main), Gravity.BOTTOM, 0, 0);
        // Every way of dismissing it (cancel, outside touch, activity result, view destruction)
        // goes through this listener, which restores full opacity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //popupWindow 关闭事件
                backgroundAlpha(1f);
            }
        });
        backgroundAlpha(0.3f);
    }

    private void backgroundAlpha(float f) {
        // Changes the alpha of the whole activity window: 1f is opaque and 0.3f dims everything
        // behind the popup.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = f;
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Starts the camera with cameraFile as the output target, so cameraFile must already be set by
     * initData.
     */
    private void takePhoto() {
        Intent intentCamera = new Intent();
        Uri newUri;
        newUri = Uri.fromFile(cameraFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newUri = FileProvider.getUriForFile(getActivity() /*context*/
                    , "com.drasarex.miraclephoto.conch.fileprovider"
                    , new File(newUri.getPath()));
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        //将拍摄的照片保存到指定URI
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
        startActivityForResult(intentCamera, CAMERA_REQUEST_CODE);
    }

    private void goAlbum() {
        // Any image type may be picked; the chosen content URI arrives in data.getData() under
        // REQUEST_ALBUM_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_ALBUM_CODE);
    }



    @Override
    public void initData() {
        // The name comes from the loaded user info when present and is copied into preferences if
        // it differs, so the else branch can show the latest name when the info is missing.
        if (UserInfoManager.getUserInfoManager().getUserRes().getInfo() != null) {

            userNameTextView.setText(UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName());

            if (!UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName().equals(SharedPreferencesManager.getUserNameForShared(getActivity().getApplicationContext()))) {
                SharedPreferencesManager.setUserName(getActivity().getApplicationContext(), UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName());
            }
        } else {
            if (SharedPreferencesManager.getUserNameForShared(getActivity().getApplicationContext()) != null) {
                userNameTextView.setText(SharedPreferencesManager.getUserNameForShared(getActivity().getApplicationContext()));
            }

        }
        // Fixed file names, so each new capture or crop overwrites the previous one.
        cameraFile = new File(FileUtil.getExternalCacheDirectory(getActivity().getApplicationContext()).getPath() + File.separator + "camera.png");
        cropFile = new File(FileUtil.getExternalCacheDirectory(getActivity().getApplicationContext()).getPath() + File.separator + "crop.png");

        // A failure to measure the cache only prints the trace, and the label keeps its layout
        // text.
        try {

            cacheTextView.setText(DataClearUtils.getVideoCacheSize(Data.getInstance().getVideoPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (UserInfoManager.getUserInfoManager().getUserRes() != null && UserInfoManager.getUserInfoManager().getUserRes().getInfo() != null) {
            if (UserInfoManager.getUserInfoManager().getUserRes().getInfo().getPortrait() != null) {
                // The cache name is the last path segment: a portrait of "a/b/123.png" gives s =
                // ["a", "b", "123.png"] and portraitFile = userPath/123.png; a path with no slash
                // uses the whole string.
                String[] s = UserInfoManager.getUserInfoManager().getUserRes().getInfo().getPortrait().split("\\/");
                portraitFile = new File(Data.getInstance().getUserPath(getActivity().getApplicationContext()), s[s.length - 1]);

                // decodeFile returns null for a missing or unreadable file, so either a missing
                // file or a bad one falls through to the download.
                Bitmap b = BitmapFactory.decodeFile(portraitFile.getPath());

                if (portraitFile.exists() && b != null) {
                    ivUserIcon.setImageBitmap(b);
                } else {
                    if (UserInfoManager.getUserInfoManager().getUserRes().getInfo() != null) {
                        // The download is accepted only for image/jpeg or image/png content types;
                        // it is written to portraitFile, then decoded and shown. Any other type is
                        // dropped without a message.
                        Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).getPhoto(UserInfoManager.getUserInfoManager().getUserRes().getInfo().getPortrait(), new BaseSubscriber<ResponseBody>(getActivity(), false) {

                            @Override
                            public void onError(ExceptionHandle.ResponeThrowable e) {

                                Log.i("MyFragment", "onError: " + e);
                            }

                            @Override
                            public void onNext(ResponseBody responseBody) {
                                Log.i("MyFragment", "onNext: " + responseBody.contentType());
                                if ("image/jpeg".equals(responseBody.contentType().toString()) || "image/png".equals(responseBody.contentType().toString())) {
                                    FileUtil.writeResponseBodyToDisk(responseBody, portraitFile.getPath());
                                    if (portraitFile != null && portraitFile.exists()) {
                                        Bitmap b = BitmapFactory.decodeFile(portraitFile.getPath());
                                        ivUserIcon.setImageBitmap(b);
                                    }
                                }
                            }
                        });
                        RxApiManager.get().add("getPhoto", sub);
                    }
                }
            }
        }

        // Count 0 or below hides the badge and the host's red dot; any positive count is shown.
        // The INTENT_MAIN_MSG result uses the same rule.
        msgCount = Data.getInstance().getNewMesCount();
        if (msgCount <= 0) {
            tvMsg.setVisibility(View.GONE);
            ((MainActivity) getActivity()).hideRedDot();
        } else {
            setMessageCount(msgCount);
        }

    }

    /**
     * Shows whatever name UserInfoManager holds at that moment; it is called after a successful
     * rename result.
     */
    public void resetName() {
        Log.i("MyFragment", "resetName: " + UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName());
        userNameTextView.setText(UserInfoManager.getUserInfoManager().getUserRes().getInfo().getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MainActivity.INTENT_CALL_BACK_CODE_RENAME:
                if (resultCode == Activity.RESULT_OK) {

                    resetName();
                }
                break;

            case CAMERA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    // The camera wrote into cameraFile, so that file is what gets cropped.
                    Uri imageUri = FileUtil.Android7GetUri(getActivity(),cameraFile);

                    //让用户自己去选择裁剪图片
                    CameraPhotoUtils.cropImageUri(this, imageUri, Uri.fromFile(cropFile),
                            1,1, 200, 200,CROP_CODE);
                }
                break;
            case REQUEST_ALBUM_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The album's content URI is turned into a file path by
                    // CameraPhotoUtils.getPath and parsed back into a Uri; on N and later it is
                    // wrapped through FileProvider the same way as in takePhoto.
                    Uri imageUri = Uri.parse(CameraPhotoUtils.getPath(getActivity(), data.getData()));
                    //让用户自己去选择裁剪图片
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(getActivity() /*context*/
                                , "com.drasarex.miraclephoto.conch.fileprovider"
                                , new File(imageUri.getPath()));
                    }
                    CameraPhotoUtils.cropImageUri(this, imageUri, Uri.fromFile(cropFile),
                            1,1, 200, 200,CROP_CODE);
                }
                break;
            case CROP_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    //在此处接收到裁剪后的图片并上传
                     upLoading(cropFile);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
                break;

            case INTENT_MAIN_MSG:
                // The count is read again whatever resultCode the message screen returned.
                msgCount = Data.getInstance().getNewMesCount();
                if (msgCount <= 0) {
                    tvMsg.setVisibility(View.GONE);
                    ((MainActivity) getActivity()).hideRedDot();
                } else {
                    setMessageCount(msgCount);
                }
                break;

            default:
                break;
        }

        if (popupWindow != null)
            popupWindow.dismiss();
    }

    private void upLoading(File mSdPortrait){
        // The crop is compressed before upload. On retCode 0 the local files are replaced, and any
        // other code shows the server's comment as a toast.
        File file = FileUtil.compressImage(mSdPortrait, 1000);
        Subscription sub = RetrofitClient.getInstance(getActivity().getApplicationContext()).setPortrait(file, new BaseSubscriber<PortraitResult>(getActivity(), true) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i("MyFragment", "onError: " + e);
            }

            @Override
            public void onNext(PortraitResult portraitResult) {
                if (portraitResult.getRetCode() == 0) {

                    // Decoded before the rename below, because renameTo moves cropFile away from
                    // this path.
                    Bitmap b = BitmapFactory.decodeFile(cropFile.getPath());
                    if (portraitFile == null) {
                        // No portrait before: cached under the new portrait's name, as initData looks it up.
                        String[] s = portraitResult.getPortrait().split("\\/");
                        portraitFile = new File(Data.getInstance().getUserPath(getActivity().getApplicationContext()), s[s.length - 1]);
                    }
                    // File.renameTo does not reliably overwrite an existing target, so the old
                    // portrait is deleted first.
                    if (portraitFile.exists()) {
                        portraitFile.delete();
                    }
                    if (cropFile != null) {
                        cropFile.renameTo(portraitFile);
                        // Storing the new portrait path makes later initData calls look up the
                        // cached file instead of downloading it.
                        UserInfoManager.getUserInfoManager().getUserRes().getInfo().setPortrait(portraitResult.getPortrait());
                    }
                    ivUserIcon.setImageBitmap(b);
                } else {
                    Log.i("MyFragment", "onNext: " + portraitResult);
                    ToastUtils.showShort(getActivity().getApplicationContext(), portraitResult.getComment(), false);
                }
            }
        });
        RxApiManager.get().add("setPortrait", sub);

    }

    /**
     * Public, so the host can push new counts. The badge is updated only once tvMsg is bound, but
     * the count is always stored; for example 3 shows "3" and makes the badge visible.
     */
    public void setMessageCount(int messageCount) {
        if (tvMsg != null) {
            tvMsg.setText("" + messageCount);
            tvMsg.setVisibility(View.VISIBLE);
        }
        msgCount = messageCount;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        RxApiManager.get().cancel("signOut");
        RxApiManager.get().cancel("getPhoto");
        RxApiManager.get().cancel("setPortrait");
    }
}
