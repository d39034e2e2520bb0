/*
 * Builds a LauncherList of app widget entries from the system widget state XML. readStateFile asks
 * the assist service to copy that file to the external storage root, opens the copy and then
 * deletes it. readStateFromFileLocked parses the stream and joins each widget record to its
 * provider record. reslove chains the two steps and passes on FileNotFoundException when no copy
 * could be opened.
 */
package gn.com.android.backuprestore.business;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.serialize.entity.launcher.Launcher;
import gn.com.android.backuprestore.serialize.entity.launcher.LauncherList;
import gn.com.android.backuprestore.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ResloveXmlFile {
    private IBinder binder;
    private String TAG="Reslovexmlfile";
 public LauncherList reslove(Context context) throws FileNotFoundException{
     LauncherList mLauncherList=new LauncherList();
    Log.d(TAG,"reslove start");
    FileInputStream stream= null;
    stream = readStateFile(context);
    mLauncherList = readStateFromFileLocked(stream);
    return mLauncherList;
     }

 /**
  * Collects p elements (package and class) in document order and g elements (widget id and
  * provider index) as pairs, then makes one Launcher per g. A parse error is logged and ends
  * reading, and whatever was gathered up to then is still joined.
  */
 private LauncherList readStateFromFileLocked(FileInputStream stream){
     XmlPullParser parser;
     LauncherList listEntity = new LauncherList(); 
     ArrayList<String[]> listPKG = new ArrayList<String[]>();
     ArrayList<int []> listID = new ArrayList<int[]>();
     try {
             parser = Xml.newPullParser();            
             parser.setInput(stream, null);
             while (true) {
                 int type = parser.next();
                 if (type == XmlPullParser.START_TAG) {
                     String tag = parser.getName();
                     if ("p".equals(tag)) {
                         String pkg = parser.getAttributeValue(null, "pkg");
                         String cl = parser.getAttributeValue(null, "cl");
                         String [] pStrings=new String[]{pkg,cl};
                         listPKG.add(pStrings);
                     } else if ("g".equals(tag)) {
                         // Both attributes are hexadecimal: id="1a" gives 26, and p="2" points to
                         // the third p element. A missing attribute makes parseInt throw, which
                         // ends parsing through the catch below.
                         int id = Integer.parseInt(parser.getAttributeValue(null, "id"), 16);
                         int pPackage = Integer.parseInt(parser.getAttributeValue(null, "p"), 16);
                         Log.d(TAG, "id ="+id);
                         Log.d(TAG, "p ="+pPackage);
                         int[] myId = new int[]{id,pPackage};
                         listID.add(myId);
                     }
                 }
                 if (type == XmlPullParser.END_DOCUMENT) {
                     break;
                 }
             }
         } catch (Exception e) {
             Log.e(TAG, "" + e);
         }
         for(int l =0;l<listID.size();l++){
         Launcher myLauncher=new Launcher();
         int[] myId = (int[])listID.get(l);
         for(int k =0;k<listPKG.size();k++){
         String[] mStrings = (String[])listPKG.get(k);
         // Only the p entry at the g's index fills the Launcher; an index beyond the list leaves
         // it unfilled, but it is still added.
         if(k==myId[1]){
            LogUtils.log(TAG, "(@_@)id= "+myId[0]+" ---pkg ="+mStrings[0]+"### cl ="+mStrings[1]);
             myLauncher.setAppwidgetid(myId[0]);
             myLauncher.setPkgname(mStrings[0]);
             myLauncher.setClname(mStrings[1]);
             }
         }
         listEntity.addEntity(myLauncher);
     }
     // This is where the stream opened in readStateFile is closed.
     if(stream != null){
         try{
         stream.close();
         }catch(Exception e){
             LogUtils.log(TAG, "" + e);
         }
     }            
     return listEntity;
 }
 
 
 /**
  * Tries the per-user file first and the other path only when the first copy produced no file.
  * Copy failures are only logged, so a missing file surfaces as FileNotFoundException from the
  * FileInputStream below.
  */
 private FileInputStream readStateFile(Context context) throws FileNotFoundException {
     String path = null;
     Log.d(TAG, "start readStateFile");
     IAssistService ias = GlobalServices.getInstance().getAssistService();
     try{
         Log.d(TAG, "Uid" + context.getApplicationInfo().uid);
         if (binder == null){   
           Log.d(TAG,"binder is null!");
         
         }            
         File filers=new File(Environment.getExternalStorageDirectory() +"/appwidgets.xml");
         ias.FileCopy("/data/system/users/0/appwidgets.xml", filers.getPath(), context.getApplicationInfo().uid);
         if(!filers.exists()){
         ias.FileCopy("/data/system/appwidgets.xml", filers.getPath(), context.getApplicationInfo().uid);
         
         }
         Log.d(TAG, "ok");
     
 }catch (Exception e) {
     Log.d(TAG, "failed!" +"     "+ e);
 }
     
     File file=new File(Environment.getExternalStorageDirectory() +"/appwidgets.xml");
     path= file.getAbsolutePath();
     Log.d(TAG, "read xml<<<<<------>>>>>" + path);
     FileInputStream stream = new FileInputStream(path);
     Log.d(TAG, "read xml finish!");
     
     // The stream is opened before the copy is deleted; the caller reads only from this stream.
     file.delete();
     return stream;
 }

}
