/*
 * Collects up to six profile photos for a signed-in user, uploads them, and then completes the
 * user's record before moving on to the home screen. Profile fields arrive as intent extras in
 * onCreate, and tapping any photo slot runs two storage permission checks in turn, ending in the
 * Matisse picker. onActivityResult sends each picked image to UpLoadPhoto, which compresses it,
 * stores it in Firebase Storage and writes its download URL into the user's Firestore document.
 * The shared counters listSize and uploaded let the last completed photo write call
 * savetodatabase. On success that writes the remaining fields, then updateSwipe and loadToken
 * write Realtime Database entries and local Paper values before HomeGround is started.
 */
package com.prilafen.connect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.LoadingDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.iceteck.silicompressorr.SiliCompressor;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

public class ProfileActivity extends AppCompatActivity {
   /**
    * All six slots open the same picker. The field a photo fills depends on the order it was
    * picked in, not on which slot was tapped.
    */
   private ShapeableImageView shapableone,shapabletwo,shapablethree,shapablefour,shapablefive,shapableMain;
   /**
    * downloadurl1 takes the URL of the first picked photo (index 0). It is set before that photo's
    * Firestore update is issued, so it is filled by the time the upload count completes.
    * updateSwipe then uses it for the Swipes entry and the local "PHOTO" value.
    */
   private String username,age,userId,city, country,birthday,gender,interest,downloadurl1;
    /**
     * Request codes: writecode goes with the write permission request, pemcode with the read
     * permission request, and gallerypick is matched in onActivityResult.
     */
    private static final int writecode=7;
    private static final int gallerypick = 5;
    private static final int pemcode = 1;
    /**
     * The overlay and progress bar are shown while a batch uploads and hidden again when a photo
     * fails.
     */
    private RelativeLayout relativeLayout;
    private ProgressBar progressBar;
    FirebaseFirestore db=FirebaseFirestore.getInstance();
    /**
     * listSize is the number of images in the current pick, and uploaded counts completed
     * Firestore photo writes. Both are reset for each picker result.
     */
    private int listSize,uploaded;
    private LoadingDialog loadingDialog;
    private FirebaseAuth firebaseAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Paper must be initialised here, before updateSwipe calls Paper.book().
        Paper.init(ProfileActivity.this);
        // setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#FFAB47BC"));
        }
        // init has to run before the click listeners below, or the slot fields would still be
        // null.
        init();
        loadingDialog=new LoadingDialog(ProfileActivity.this);
        relativeLayout=findViewById(R.id.relativeLayout_profile) ;
        progressBar=findViewById(R.id.progress_profile) ;
         firebaseAuth = FirebaseAuth.getInstance();
        Intent i =getIntent();
         country =i.getStringExtra("country");
         // A signed-in user is required. getCurrentUser() returning null would make getUid()
         // throw.
         userId =firebaseAuth.getCurrentUser().getUid();
         // The extras are copied as given into Firestore and Swipes. interest is dereferenced with
         // equals in savetodatabase, and country and gender form Storage and Swipes paths.
         city =i.getStringExtra("location");
         gender=i.getStringExtra("gender");
        birthday =i.getStringExtra("birthday");
         age=i.getStringExtra("age");
         interest=i.getStringExtra("interest");
         username =i.getStringExtra("username");
        // Every slot starts the same chain: read permission, then write permission, then the
        // picker.
        shapableone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkrequestpermission();
            }
        });

        shapabletwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkrequestpermission();
            }
        });

        shapablethree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkrequestpermission();
            }
        });

        shapablefour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkrequestpermission();
            }
        });

        shapablefive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkrequestpermission();
            }
        });

        shapableMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkrequestpermission();
            }
        });
    }
    private void init(){

        shapableMain=findViewById(R.id.profile_shapable_main);
        shapableone=findViewById(R.id.profile_shapable_one);
        shapabletwo=findViewById(R.id.profile_shapable_two);
        shapablethree=findViewById(R.id.profile_shapable_three);
        shapablefour=findViewById(R.id.profile_shapable_four);
        shapablefive=findViewById(R.id.profile_shapable_five);
    }
    /**
     * Compresses one picked image and uploads it. i is its index in the selection and picks the
     * Firestore field; savetodatabase runs once every upload has updated Firestore.
     */
    private void UpLoadPhoto(Uri contentUri, int i) throws IOException {
        String photoPicked = null;
        // Maps the selection index to a Firestore field. The picker allows at most six images, so
        // i stays within 0..5. For example, the third pick (i=2) is stored as "phototwo" and
        // uploaded as phototwo.jpg.
        switch (i){
            case 0:
                photoPicked="photo";
                break;
            case 1:
                photoPicked="photoone";
                break;
            case 2:
                photoPicked="phototwo";
                break;
            case 3:
                photoPicked="photothree";
                break;
            case 4:
                photoPicked="photofour";
                break;
            case 5:
                photoPicked="photofive";
                break;
        }
        Uri compressedUri;
        String path;
        // Both branches compress into Pictures/Silicompressor/images. They differ only in how the
        // returned path becomes a Uri: on Q and later the string is parsed as it is, while earlier
        // versions treat it as a file path and wrap it with fromFile.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            path = SiliCompressor.with(ProfileActivity.this).compress(contentUri.toString(),new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/Silicompressor/images"));
            compressedUri=Uri.parse(path);

        }
        else{
            path = SiliCompressor.with(ProfileActivity.this).compress(contentUri.toString(),new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/Silicompressor/images"));
            compressedUri=Uri.fromFile(new File(path));


        }
        // The object lives at Users/<country>/<userId>/<field>.jpg, so choosing photos again
        // overwrites the object stored for the same index.
        final StorageReference filepath = FirebaseStorage.getInstance().getReference().child("Users").child(country).child(userId).child(photoPicked + ".jpg");
         final UploadTask uploadTask = filepath.putFile(compressedUri);
        // photoPicked is reassigned in the switch, so the anonymous listeners need this final
        // copy.
        final String finalPic = photoPicked;
        // A failed upload never reaches the counter, so savetodatabase does not run for this
        // batch. The handler only hides the overlay and lets touches through again.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(ProfileActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                relativeLayout.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The Firestore field is written only after the upload succeeds and its download
                // URL is fetched.
                filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        Map<String, Object> map = new HashMap<>();
                        map.put(finalPic, uri.toString());
                        // Only the first picked image becomes the main photo used by updateSwipe.
                        if (i==0){
                         downloadurl1=uri.toString();
                        }
                        // update() needs the user document to exist already. Because onComplete
                        // fires on failure as well as success, a failed field write still counts
                        // toward listSize.
                        db.collection("Users").document(userId)
                                .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Uploads run concurrently and finish in any order, so the save
                                // waits until all of them have finished.
                                if (++uploaded==listSize){
                                savetodatabase();
                                }
                            }
                        });
                    }
                });
                uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }

                        // Continue with the task to get the download URL
                        return filepath.getDownloadUrl();
                    }
                })  ;
            }
       });
    }
/**
 * Writes the rest of the profile into the user's Firestore document and derives secondsPast, the
 * whole seconds elapsed since a fixed reference time, which becomes the suffix of the user's
 * combination value. It is called once per batch, when the upload count reaches listSize.
 */
private void savetodatabase() {
    DocumentReference documentReference =FirebaseFirestore.getInstance().collection("Users").document(userId);
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String secondsPast;
    try {
        @SuppressLint("SimpleDateFormat")NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMaximumFractionDigits(0);
        Date currentDate = new Date();


        // The reference time is a literal in the same pattern as the formatter. If parsing ever
        // threw, the method would return without writing anything.
        Date respectiveDate = simpleDateFormat.parse("1980-06-18 12:26:50");
        long different = currentDate.getTime() - respectiveDate.getTime();
        // Milliseconds become whole seconds. The number formatter then adds US grouping whatever
        // the device's locale, as the string becomes a database key: a difference of
        // 1,000,000,000 ms gives 1000000 s, formatted as "1,000,000".
        long totalSeconds = different / 1000L;
        secondsPast = formatter.format(totalSeconds);
    } catch (ParseException e) {
        return;
    }
    // Values are stored as strings, including coins, min and max ("0", "18" and "50").
    Map<String, Object> map=new HashMap<>();
    map.put("age",age);
    map.put("birthday",birthday);
    map.put("country",country);
    map.put("user",userId);
    map.put("gender",gender);
    map.put("interest",interest);
    map.put("location",city);
    map.put("random","0");
    map.put("status","status");
    map.put("username",username);
    // lastseen takes the server's clock, not the device's.
    map.put("lastseen", FieldValue.serverTimestamp());
    map.put("constant","9000000000000000000");
    map.put("coins","0");
    map.put("min","18");
    map.put("max","50");
    // combination is the fixed prefix followed by secondsPast. For example, "1,000,000" is
    // appended as it is, commas included. updateSwipe rebuilds the same string as its Swipes key,
    // so both must use the same prefix.
    map.put("combination","zzzzxxzsfdfxczvz900000000000000000000000"+secondsPast);
    // interest is compared first, so the country check and the extra limit field apply only when
    // interest is "Male".
    if(interest.equals("Male")&& country.equals("Kenya")){
        map.put("limit","zzzzxxzsfdfxczvz9000000000000000000000001,275,514,503");
    }
    final String finalSecondsPast = secondsPast;
    documentReference.update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            // On success both follow-ups start: updateSwipe ends by opening HomeGround, and
            // loadToken's write is not awaited. On failure the error is shown and the loading
            // dialog is dismissed.
            if (task.isSuccessful()){
                updateSwipe(finalSecondsPast);
                loadToken();
            }
            else{
                Toast.makeText(ProfileActivity.this, task.getException().toString(), Toast.LENGTH_SHORT).show();
                loadingDialog.DismissDialog();
            }

        }
    });

}

    /**
     * Sets Tokens/<userId>/receive to true in the Realtime Database, without waiting for the
     * result.
     */
    private void loadToken() {
        FirebaseDatabase.getInstance().getReference().child("Tokens").child(userId).child("receive").setValue(true);

        }

    /**
     * Writes a summary of the profile under Swipes/<country>/<gender>/<combination>, stores the
     * user's preferences locally with Paper, and opens HomeGround when the remote write completes.
     * userRandom is the secondsPast string from savetodatabase.
     */
    private void updateSwipe(String userRandom) {
        // This must match the combination value saved to Firestore, with the same prefix and
        // suffix, so the Swipes key and the stored field agree.
        String combination="zzzzxxzsfdfxczvz900000000000000000000000"+userRandom;
        FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(gender).push().getKey();
        DatabaseReference reference1= FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(gender).child(combination);
        HashMap<String,Object> hashMap=new HashMap<>();
        hashMap.put("age",age);
        hashMap.put("user",userId);
        hashMap.put("location",city);
        hashMap.put("username",username);
        hashMap.put("photo",downloadurl1);
        hashMap.put("combination",combination);
        hashMap.put("country",country);
        // The Paper values are written before the remote update starts, so they are stored before
        // HomeGround opens. MAX and MIN repeat the "50" and "18" defaults saved to Firestore.
        Paper.book().write("interest",interest);
        Paper.book().write("gender",gender);
        Paper.book().write("country",country);
        Paper.book().write("inactive","credential");
        Paper.book().write(Common.MAX,"50");
        Paper.book().write(Common.MIN,"18");
        Paper.book().write("PHOTO",downloadurl1);
        // onComplete runs whether the write succeeded or not, so the user moves on in both cases.
        // finishAffinity removes this activity and the ones below it in the task, so Back does not
        // return to profile setup.
        reference1.updateChildren(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            Intent homeIntent = new Intent(ProfileActivity.this, HomeGround.class);
            homeIntent.putExtra("extra", "extra");
            startActivity(homeIntent);
            finishAffinity();
            }
        });
    }
    /**
     * Second permission step. The picker opens only once write access is also granted; if a
     * rationale is due, a toast is shown before the request.
     */
    private void checkWritePermission(){
        if (ContextCompat.checkSelfPermission(ProfileActivity.this,Manifest.permission.
                WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(ProfileActivity.this, "Please accept requested permission", Toast.LENGTH_SHORT).show();
            }
            // The picker is not opened on this path; only the permission request with writecode is
            // made.
            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, writecode);
        }else {
            getPhoto();
        }
    }
    private void getPhoto() {
        // Only images can be chosen, up to six to match the six photo fields. Numbered selection
        // shows the pick order, and that order gives the index UpLoadPhoto uses. The result comes
        // back to onActivityResult under gallerypick.
        Matisse.from(ProfileActivity.this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(6)
                .capture(false)
                .captureStrategy(new CaptureStrategy(true, "com.zhihu.matisse.sample.fileprovider", "zoomey"))
                .theme(R.style.Zhihu)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.album_item_height))
                .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showPreview(true)
                .forResult(gallerypick);
    }
    /**
     * First permission step: with read access already granted it moves on to checkWritePermission.
     * Otherwise it shows a rationale toast if one is due and requests read access with pemcode.
     */
    private void checkrequestpermission() {
        if (ContextCompat.checkSelfPermission(ProfileActivity.this,Manifest.permission.
                READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest
                    .permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(ProfileActivity.this, "Please accept requested permission", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.
                    READ_EXTERNAL_STORAGE}, pemcode);
        }else {
            checkWritePermission();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker result with RESULT_OK and data is handled. A cancelled pick leaves the
        // screen unchanged.
        if (requestCode==gallerypick&&resultCode==RESULT_OK&&data!=null){
            List<Uri> mSelected = Matisse.obtainResult(data);
            progressBar.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            // Blocks touches during the uploads. A photo that fails to compress or upload clears
            // this flag so the user can pick again; otherwise the activity is left via finishAffinity.
            ProfileActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // The counters are reset before any upload starts, so callbacks from this batch count
            // from zero against the new size.
            listSize = mSelected.size();
            uploaded = 0;
            for (int i = 0; i < mSelected.size(); i++) {
                Uri contenUri = mSelected.get(i);
                try {
                    UpLoadPhoto(contenUri, i);

                } catch (IOException e) {
                    // The loop carries on with the remaining photos, but this index never adds to
                    // uploaded, so savetodatabase does not run for this batch.
                    e.printStackTrace();
                    progressBar.setVisibility(View.INVISIBLE);
                    relativeLayout.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        }
    }
    private Bitmap getBitmap(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(projection[0]));
        cursor.close();

        return BitmapFactory.decodeFile(path);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
