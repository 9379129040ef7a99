/*
 * Shows and edits a name and icon for one of several modes passed in the launching intent: the
 * signed-in user's own record, a group record, or the user's room entry, whose alias overrides the
 * name of the friend or group it points to. onCreate reads the intent extras and binds the views.
 * onResume attaches Realtime Database value listeners that keep the name text and picture in sync,
 * and onPause detaches them by rebuilding the same paths, so each listener field must stay paired
 * with its path or id field. An icon edit goes through a picker activity, then a PNG upload to
 * Firebase Storage, then a write of the file name into the record. A name edit goes through a text
 * dialog that stores the typed value in newName before a read-modify-write update.
 */
package com.rennedor.livingd;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class MsgProfileActivity extends AppCompatActivity {
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private FirebaseUser user;
    private DatabaseReference ref;
    /**
     * Attached in MyProfile or Group mode to the record at profileEventListenerPath, and kept so
     * onPause can detach it from that same path.
     */
    private ValueEventListener profileEventListener;
    private ValueEventListener aliasEventListener;
    private ValueEventListener friendEventListener;
    private ValueEventListener groupEventListener;
    /**
     * Path the profile listener was attached to; onPause skips removal while it is null or empty,
     * which is the case in Alias mode.
     */
    private String profileEventListenerPath;
    /**
     * User id whose record friendEventListener watches; setFriend and onPause rebuild "users/<id>"
     * from it to detach that listener.
     */
    private String friendEventListenerId;
    private boolean isConnected = true;

    private Toolbar toolbar;
    private String title = "";
    /**
     * Room key from the intent. It addresses both the group record "groups/<room_id>" and the
     * user's own entry "users/<uid>/rooms/<room_id>", and it stays empty when the extra is absent.
     */
    private String room_id = "";

    // 画面モード
    private MsgProfileMode mode = MsgProfileMode.None;
    /**
     * Constant order matters: onCreate maps the int "mode" extra by ordinal, so 0 is MyProfile, 1
     * Group, 2 Alias and 3 None.
     */
    public enum MsgProfileMode {
        MyProfile,
        Group,
        Alias,
        None,
    }
    /**
     * Chooses only the fallback picture in setAlias: the user drawable for Friend and the group
     * drawable for Group.
     */
    public enum AliasMode {
        Friend,
        Group
    }

    // 定数
    private final static int REQUESTCODE_ICON = 1000;

    // 画面コントロール
    private Bitmap iconImage = null;
    private RoundImageView pictureImageView = null;
    private TextView nameTextView = null;
    private ImageView editImage = null;
    private ImageView editLabel = null;
    /**
     * Text last confirmed in the edit dialog. alertWithEditText writes it before calling the
     * handler, and the edit methods read it again inside their asynchronous database callbacks.
     */
    private String newName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_profile);
        isConnected = Utility.isConnected(getBaseContext());

        Intent intent = getIntent();
        if (intent.hasExtra("mode")) {
            // Default 3 gives None when the extra is present but not an int; any value outside
            // 0..3 makes the array index throw.
            int modeIndex = intent.getIntExtra("mode", 3);
            mode = MsgProfileMode.values()[modeIndex];
        }
        if (intent.hasExtra("room_id")) {
            room_id = intent.getStringExtra("room_id");
        }
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }

        auth = FirebaseAuth.getInstance();
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                user = firebaseAuth.getCurrentUser();
            }
        };
        // The profile, alias and icon paths all call user.getUid(), so a signed-in user is needed
        // for every mode except None.
        user = auth.getCurrentUser();

        // ツールバー
        toolbar = findViewById(R.id.toolbarMsgProfile);
        setSupportActionBar(toolbar);
        // Not null here because the toolbar was just installed as the action bar; the title comes
        // from the intent or stays empty.
        getSupportActionBar().setTitle(title);

        pictureImageView = findViewById(R.id.picture);
        pictureImageView.setDrawable(R.drawable.msg_mask_icon_128);
        editImage = findViewById(R.id.editImage);
        editLabel = findViewById(R.id.editLabel);
        nameTextView = findViewById(R.id.name);
        // Only the user's own profile and groups allow icon edits. In Alias and None modes the
        // picture stays unclickable and the edit badge keeps its layout visibility.
        if (mode == MsgProfileMode.MyProfile || mode == MsgProfileMode.Group) {
            pictureImageView.setClickable(true);
            editImage.setVisibility(View.VISIBLE);
        }
        // Name editing is enabled in every mode; the no-argument editName routes the result by
        // mode.
        nameTextView.setClickable(true);
        editLabel.setClickable(true);

        ref = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached on each resume and removed in onPause, so the screen reloads
        // after returning from the photo picker; None attaches nothing.
        switch (mode) {
            case MyProfile:
                setupMyProfile();
                break;
            case Group:
                setupGroupProfile();
                break;
            case Alias:
                setupAlias();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each removal must use the exact path the listener was added on; a different path would
        // leave it attached and still updating this screen's views.
        if (ref != null) {
            if (profileEventListener!=null && profileEventListenerPath != null && !profileEventListenerPath.isEmpty()) {
                ref.child(profileEventListenerPath).removeEventListener(profileEventListener);
            }
            if (aliasEventListener != null) {
                ref.child("users/" + user.getUid() + "/rooms/" + room_id).removeEventListener(aliasEventListener);
            }
            if (friendEventListener!=null && friendEventListenerId!=null && !friendEventListenerId.isEmpty()) {
                ref.child("users/" + friendEventListenerId).removeEventListener(friendEventListener);
            }
            if (groupEventListener != null) {
                ref.child("groups/" + room_id).removeEventListener(groupEventListener);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bitmap itself travels through ParseApplication, and the result intent carries only
        // the boolean "image" flag. A missing flag means nothing is uploaded.
        if (requestCode == REQUESTCODE_ICON && resultCode == RESULT_OK) {
            if (data.hasExtra("image") && data.getBooleanExtra("image", true)) {
                ParseApplication app = (ParseApplication) getApplication();
                Bitmap bitmap = app.getBitmap();
                app.clearBitmap();
                uploadIcon(bitmap);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops Glide's in-memory data for the application context when this screen closes.
        Glide.get(getApplicationContext()).clearMemory();
    }

    /**
     * Encodes the picture as PNG, where the quality value 100 has no effect because PNG is
     * lossless. It then uploads to icons/<iconName()>, so a new icon replaces the old object of
     * the same name. The record is written and the picture reloaded only on success; a failed
     * upload changes neither.
     */
    private void uploadIcon(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://YOUR_STORAGE_BUCKET");
        UploadTask uploadTask = storageRef.child("icons/" + iconName()).putBytes(data);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Any mode other than MyProfile writes the group record; editIcon starts the
                // picker only in MyProfile or Group mode.
                if (mode == MsgProfileMode.MyProfile) {
                    saveUserIcon();
                    loadIcon(iconName());
                }
                else {
                    saveGroupIcon();
                    loadIcon(iconName());
                }
            }
        });
    }

    private void setupMyProfile() {
        setupProfile("users/" + user.getUid(), R.drawable.msg_user);
    }

    private void setupGroupProfile() {
        setupProfile("groups/" + room_id, R.drawable.msg_group);
    }

    /**
     * Stores the path so onPause can detach from it. On each record change it sets the name, then
     * shows either the fallback drawable when "icon" is empty or the Storage image at
     * icons/<icon>.
     */
    private void setupProfile(String path, final int defaultIcon) {
        profileEventListenerPath = path;
        profileEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    String icon = (String) data.get("icon");
                    String name = (String) data.get("name");
                    nameTextView.setText(name);
                    // Expects "icon" to be a string field, where an empty string means no picture
                    // has been uploaded.
                    if (icon.equals("")) {
                        pictureImageView.setImageResource(defaultIcon);
                    }
                    else {
                        loadIcon(icon);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.child(path).addValueEventListener(profileEventListener);
    }

    /**
     * Prefers a bitmap decoded from an app-private file with the same name as the icon path. If no
     * such file exists, it falls back to the user drawable in MyProfile mode and the group
     * drawable in every other mode. Example: in MyProfile with no local "<uid>.png", the user
     * drawable is returned.
     */
    private Drawable placeholderIcon(String iconPath) {
        int imageID = R.drawable.msg_group;
        if (mode == MsgProfileMode.MyProfile) {
            imageID = R.drawable.msg_user;
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(openFileInput(iconPath));
        }
        catch (FileNotFoundException e) {}

        Drawable drawable = null;
        int sdk = Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.LOLLIPOP){									//android5.0以上
            drawable = getResources().getDrawable(imageID);
        }else{																	//android5.0未満
            drawable = ResourcesCompat.getDrawable(getResources(), imageID, null);
        }

        if (bitmap != null) {
            return new BitmapDrawable(getResources(), bitmap);
        }
        else {
            return drawable;
        }
    }

    /**
     * Both Glide caches are bypassed, so an icon re-uploaded under the same name is fetched fresh
     * instead of shown from cache. The placeholder is shown while the request runs.
     */
    private void loadIcon(String iconPath) {
        StorageReference reference = FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_STORAGE_BUCKET").child("icons/" + iconPath);
        //Load Image from Firebase and Show.
        Glide.with(getApplicationContext())
            .using(new FirebaseImageLoader())
            .load(reference)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .placeholder(placeholderIcon(iconPath))
            .dontAnimate()
            .listener(new RequestListener<StorageReference, GlideDrawable>() {

                @Override
                public boolean onResourceReady(GlideDrawable resource, StorageReference model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // 画像を変数に保持
                    iconImage = ((GlideBitmapDrawable) resource).getBitmap();
                    // Returning false lets Glide still put the image into pictureImageView.
                    return false;
                }

                @Override
                public boolean onException(Exception e, StorageReference model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves failure display to Glide's default handling.
                    return false;
                }
            })
            .into(pictureImageView);
    }

    /**
     * Watches the user's own room entry. Its "alias" is shown at once, then "type" decides whether
     * the friend's user record or the group record supplies the icon and the fallback name.
     * Because this fires again on every change to the entry, setFriend and setGroup remove their
     * previous listener before adding a new one.
     */
    private void setupAlias() {
        aliasEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    String alias = (String)data.get("alias");
                    String type = (String)data.get("type");
                    nameTextView.setText(alias);
                    // Any type other than "friend" is treated as a group, which is looked up by
                    // room_id and not by a field of the entry.
                    if (type.equals("friend")) {
                        String user_id = (String)data.get("user_id");
                        setFriend(user_id, alias);
                    } else {
                        setGroup(alias);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.child("users/" + user.getUid() + "/rooms/" + room_id).addValueEventListener(aliasEventListener);
    }

    private void setFriend(String user_id, final String alias) {
        // The room entry calls this on each change; the listener of the previous call goes first.
        if (friendEventListener != null && friendEventListenerId != null && !friendEventListenerId.isEmpty()) {
            ref.child("users/" + friendEventListenerId).removeEventListener(friendEventListener);
        }
        friendEventListenerId = user_id;
        friendEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    setAlias(AliasMode.Friend, data, alias);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.child("users/" + user_id).addValueEventListener(friendEventListener);
    }

    /**
     * The group listener always watches groups/<room_id>, so the previous one is removed from that
     * same path before a new one takes its place.
     */
    private void setGroup(final String alias) {
        if (groupEventListener != null) {
            ref.child("groups/" + room_id).removeEventListener(groupEventListener);
        }
        groupEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    setAlias(AliasMode.Group, data, alias);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.child("groups/" + room_id).addValueEventListener(groupEventListener);
    }

    /**
     * A non-empty alias wins over the record's own name. For example, alias "Team" with name
     * "Project" shows "Team", and an empty alias shows "Project". The picture follows the same
     * rule as setupProfile, with the fallback chosen by aliasMode.
     */
    private void setAlias(AliasMode aliasMode, HashMap<String, Object> data, final String alias) {
        String icon = (String)data.get("icon");
        String name = (String)data.get("name");
        String aliasName = name;
        if (!alias.equals("")) {
            aliasName = alias;
        }
        nameTextView.setText(aliasName);
        int defaultIcon;
        if (aliasMode == AliasMode.Friend) {
            defaultIcon = R.drawable.msg_user;
        } else {
            defaultIcon = R.drawable.msg_group;
        }
        if (icon.equals("")) {
            pictureImageView.setImageResource(defaultIcon);
        }
        else {
            loadIcon(icon);
        }
    }

    /**
     * Passes maxSize {256, 256} and editable to the picker. When an icon has already loaded, it is
     * placed in ParseApplication and flagged with "image" so the picker can start from it. The
     * result comes back in onActivityResult under REQUESTCODE_ICON.
     */
    public void editIcon(View view) {
        if (mode == MsgProfileMode.MyProfile || mode == MsgProfileMode.Group) {
            Intent intent = new Intent(this, MsgPhotoSelectionActivity.class);
            intent.putExtra("maxSize", new int[]{256, 256});
            intent.putExtra("editable", true);
            if (iconImage != null) {
                ParseApplication app = (ParseApplication) getApplication();
                app.setBitmap(iconImage);
                intent.putExtra("image", true);
            }
            startActivityForResult(intent, REQUESTCODE_ICON);
        }
    }

    /**
     * Click handler. The dialog starts with the current label text, and OK reaches the no-argument
     * editName only after newName has been set.
     */
    public void editName(View view) {
        alertWithEditText("名前を編集", "新しい名前を入力してください。", "OK", "キャンセル", nameTextView.getText().toString(), "名前を入力", new AlertHandler() {
            @Override
            public void ok() {
                editName();
            }
            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Mode None does nothing.
     */
    private void editName() {
        switch (mode) {
            case MyProfile:
                editMyName();
                break;
            case Group:
                editGroupName();
                break;
            case Alias:
                editAlias();
                break;
        }
    }

    /**
     * Rejects an empty name before changing anything. Otherwise it updates the label at once, then
     * reads the whole user record and writes it back with "name" replaced.
     */
    private void editMyName() {
        if(newName.equals("")) {
            alert("無効な名前","不正な名前のため変更できません。");
            return;
        }
        nameTextView.setText(newName);
        ref.child("users/" + user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    data.put("name", newName);
                    ref.child("users/" + user.getUid()).updateChildren(data);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void editGroupName() {
        if(newName.equals("")) {
            alert("無効な名前","不正な名前のため変更できません。");
            return;
        }
        nameTextView.setText(newName);
        ref.child("groups/" + room_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    data.put("name", newName);
                    ref.child("groups/" + room_id).updateChildren(data);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * An empty alias is not rejected here; setAlias treats it as meaning "show the record's own
     * name".
     */
    private void editAlias() {
        nameTextView.setText(newName);
        ref.child("users/" + user.getUid() + "/rooms/" + room_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    data.put("alias", newName);
                    ref.child("users/" + user.getUid() + "/rooms/" + room_id).updateChildren(data);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Storage object name per mode. For example, Group mode with room "r1" gives "r1.png". Alias
     * and None give an empty string, since those modes never reach an upload.
     */
    private String iconName() {
        switch (mode) {
            case MyProfile:
                return user.getUid() + ".png";
            case Group:
                return room_id + ".png";
            default:
                return "";
        }
    }

    /**
     * Writes the same name that iconName() built for MyProfile, so the record points at the object
     * just uploaded; the attached profile listener also reloads the picture.
     */
    private void saveUserIcon() {
        ref.child("users/" + user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    data.put("icon", user.getUid() + ".png");
                    ref.child("users/" + user.getUid()).updateChildren(data);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Same read-modify-write as saveUserIcon, using "<room_id>.png" on the group record.
     */
    private void saveGroupIcon() {
        ref.child("groups/" + room_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
                    data.put("icon", room_id + ".png");
                    ref.child("groups/" + room_id).updateChildren(data);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void alert(String title, String msg){
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    /**
     * OK copies the field into newName before calling handler.ok, which is why the edit methods
     * can read newName. The OK button is enabled only while the text is non-empty, starting from
     * the state of defaultValue.
     */
    private void alertWithEditText(String title, String msg, String btnOk, String btnCancel, String defaultValue, String hintText, final AlertHandler handler) {
        final EditText editTextView = new EditText(this);
        editTextView.setText(defaultValue);
        editTextView.setHint(hintText);
        editTextView.setMinLines(1);
        editTextView.setMaxLines(1);
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setView(editTextView)
            .setPositiveButton(btnOk,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(handler != null) {
                        newName = editTextView.getText().toString();
                        handler.ok();
                    }
                }
            })
            .setNegativeButton(btnCancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(handler != null) {
                        handler.cancel();
                    }
                }
            })
            .create();

        dialog.show();
        // The dialog's buttons are only available after show(), so this lookup must follow it.
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(!defaultValue.equals(""));
        editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                okButton.setEnabled(s.length() != 0);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
