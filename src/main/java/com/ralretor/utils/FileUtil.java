/*
 * Wraps java.io and Bitmap operations on files under the external storage root, which the
 * constructor reads once and keeps with a trailing separator. Most methods take a folder relative
 * to that root and join root + folder + separator + name, while getSdFile(path, name) and the
 * writers built on it need a full path instead. Several methods strip or test for the root prefix
 * first, and moveSdFile turns a relative folder into a full one for that reason. Errors are mostly
 * printed and turned into false, empty or partial results rather than thrown. Folder deletion
 * passes state between deleteSdFolder, visitAll and rootDelete through two static fields shared by
 * every instance.
 */
package com.ralretor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @包名： com.ralretor.utils
 * @类名： FileUtil
 * （主要用于对手机里的文件进行操作）
 * 
 */
public class FileUtil
{
	/**
	 * sdcard根目录
	 */
	private String sdCardRoot = "";
	
	public final String separator = File.separator;
	
	/** 构造函数 */
	public FileUtil(){
		// With a root of "/sd/", a relative folder "pics" becomes "/sd/pics", so folder arguments
		// are written without a leading separator.
		sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator;
	}
	
	/**
	 * 获取sdcard根目录
	 * 
	 * @return
	 */
	public String getSdCardRoot()
	{
		return sdCardRoot;
	}
	
	/**
	 * 获取手机上相关的文件路径
	 * @param dirPath 目录名
	 * @param filePath 具体的文件名
	 * @return
	 */
	public String getSdFilePath(String dirPath, String filePath) {
		// Example: with root "/sd/", getSdFilePath("pics", "a.jpg") gives "/sd/pics/a.jpg".
		return sdCardRoot + dirPath + File.separator + filePath;
	}
	
	/**
	 * 获取完整的sd卡的文件路径
	 * @param fullPath 相对sd卡根目录的路径
	 * @return
	 */
	public String getSdFilePath(String fullPath){
		return sdCardRoot  + fullPath;
	}
	
	/**
	 * 在手机上创建一个文件
	 * @param dirPath 文件夹的路径(注意前面不要带\\或/,)
	 * @param name 文件名
	 * @return
	 */
	public File createFileInSdCard(String dirPath,String name) {
		// mkdirs in createFolderInSd also creates any missing parent folders, so nested paths such
		// as "a/b" work.
		if(!isSdFolderExist(dirPath)){
			System.out.println("is not exist, createNow");
			createFolderInSd(dirPath);
		} 
		File file = new File(sdCardRoot + dirPath + File.separator + name);
		System.out.println("file-->" + file);
		try {
			// createNewFile leaves an existing file untouched; on IOException the File is still
			// returned, so it may not exist on disk.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
    
    /**
     * 在sd卡上创建汇总文件
     * @param file
     * @param strJson
     * @return true if written and false if not
     */
     public boolean writePicDataFile(File file, String strJson) {
    	 // writeUTF stores a two-byte length and then modified UTF-8, so a string over 65535
    	 // encoded bytes throws, and false is returned. The file can only be read back with
    	 // readUTF, as getPicDataJsonArr does.
    	 FileOutputStream fos = null;
    	 DataOutputStream dos = null;
    	try {
			// Opening a FileOutputStream truncates any existing content, so the file holds only
			// this string afterwards.
			fos = new FileOutputStream(file);
			dos = new DataOutputStream(fos);
			dos.writeUTF(strJson);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			// Closing the DataOutputStream also closes the wrapped FileOutputStream, and the
			// second close then has no further effect.
			try {
				if (dos != null) {
					dos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
     }
	 
     /**
      * Reads back the single string stored by writePicDataFile; a missing file, a file too short
      * for its length prefix, or any other read error leaves the empty string as the result.
      */
     public String getPicDataJsonArr(File file) {
    	 FileInputStream fis = null;
     	DataInputStream dis = null;
     	String strJsonArr = "";
     	try {
			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			strJsonArr = dis.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if (dis != null) {
					dis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return strJsonArr;

     }
 
    /**
     * Encodes the bitmap as JPEG at quality 100 into the file, replacing earlier content; nothing
     * is returned to the caller.
     */
    public void writePicData(File file, Bitmap pic) {
    	 FileOutputStream fos = null;
     	DataOutputStream dos = null;
     	try {
 			fos = new FileOutputStream(file);
 			dos = new DataOutputStream(fos);
    		pic.compress(Bitmap.CompressFormat.JPEG, 100 ,dos);
 		} catch (IOException e) {
 			e.printStackTrace();
 		}finally{
 			try {
 				if (dos != null) {
 					dos.close();
 				}
 				if (fos != null) {
 					fos.close();
 				}
 			} catch (IOException e) {
 				e.printStackTrace();
 			}
 		}

     }
    
	public Bitmap getPicData(String filePath) {
		// BitmapFactory.decodeFile gives null when the file is missing or cannot be decoded, so
		// callers must handle null.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return bitmap;
	}
	
    /**
     * 在sd卡的根目录下创建文件夹
     * 
	 * @param path 文件夹路径
	 * @return
	 */
	public File createFolderInSd(String path) {
		File file = new File(sdCardRoot + path + File.separator);
		// The File is returned whether or not mkdirs succeeded, so callers cannot tell from it
		// that the folder now exists.
		if(!isSdFolderExist(path)){
			file.mkdirs();
		}
		return file;
	}
	
    /**
     * 判断sd卡上的文件是否存在
     * 
     * @param path 文件夹路径
     * @param filename 文件名
     * @return
     */
    public boolean isSdFileExist(String path, String filename){
    	File file = new File(sdCardRoot + path + File.separator + filename);
    	return file.exists();
    }
    
    /**
     * 判断sdcard上的文件夹是否存在
     * 
     * @param path 文件夹路径
     * @return
     */
    public boolean isSdFolderExist(String path){ 
    	System.out.println("sdCardRoot--->" + sdCardRoot);
    	if(path.contains(sdCardRoot)){
    		System.out.println("replace");
    		// Cutting at length minus one keeps a leading separator: root "/sd/" and path
    		// "/sd/pics" give "/pics", and "/sd/" + "/pics" is normalized by File to "/sd/pics".
    		path = path.substring(sdCardRoot.length()-1);
    	}
    	System.out.println("path--->" + path);
    	File file = new File(sdCardRoot + path);
    	return file.exists();
    	}
    
    /**
     * 获取指定文件夹下的文件
	 * @param path 文件夹路径
	 * @param filename 文件名
	 */
	public File getSdFile(String path, String filename) {
		// No root is added here, so path must already be full; with filename "" the trailing
		// separator is normalized away and the File names the folder itself.
		File file = new File(path + File.separator + filename);
		return file;
	}
	
	/**
	 * 获取完整路径下的文件
	 * 参数如果包含sd卡根目录则先去掉，再拼接sd卡根目录
	 * @param path
	 * @return
	 */
	public File getSdFile(String path){
		String temp = path;
		if(path.contains(sdCardRoot)){
			// Same trimming as isSdFolderExist, so both "pics" and "/sd/pics" resolve to
			// "/sd/pics" when the root is "/sd/".
			temp = path.substring(sdCardRoot.length()-1);
		}		
		return  new File(sdCardRoot + temp);
	}
	
	 /**
     * 删除sd卡上的文件
     *
     * @param path 文件夹路径
     * @param filename 文件名
     */
    public void deleteSdFile(String path, String filename){
    	File file = new File(sdCardRoot + path + File.separator+ filename);
    	// delete returns false for a missing file or a non-empty folder, and that result is not
    	// passed on.
    	file.delete();
    }
    
    /**
     * 删除完整的sd卡路径的文件
     *
     * @param fullPath
     */
    public void deleteSdFile(String fullPath){
    	File file;
    	System.out.println("fullPath--->" +fullPath);
    	//判断是否以sd卡路径起头 ，是就直接用，不是就拼接
    	if(fullPath.startsWith(sdCardRoot)){
    		System.out.println("start with");
        	file = new File(fullPath);
    	}else{
    		file = new File(sdCardRoot + fullPath);
    	}
    	file.delete();
    }
    
    /**
     * 删除sd卡上的文件夹
     *
     * @param dirpath 文件夹路径
     * @return
     */
    public boolean deleteSdFolder(String dirpath){
    	// dirpath is relative to the root; a missing folder gives true, a plain file or any
    	// exception during listing gives false.
    	System.out.println("deleteSdFolder--->"+sdCardRoot+dirpath);
    	File file = new File(sdCardRoot + dirpath);
    	boolean result = true;  
    	System.out.println("file.exists()--->"+file.exists());
        if (file.exists()){
        	try  
            {                             
                // Both fields are static, so they are shared by every FileUtil instance and reset
                // at the start of each deletion.
                delfile=file;  
                list =new ArrayList<File>();  
 
                if (!delfile.isDirectory())  
                {  
                    System.out.println(delfile.toString()+" 目录不存在");  
                    return false;  
                }  
 
                // The root folder goes in first, and visitAll appends each folder's children
                // before its grandchildren, so every entry sits after its parent.
                list.add(delfile);  
 
                visitAll(delfile);  
                // Deleting from the end of the list removes children before parents, since a
                // folder can only be deleted once it is empty: [d, d/a, d/a/x] is deleted as x,
                // then a, then d.
                rootDelete();// 从最深处往根目录一个个删             
 
            }  
                        catch (Exception ex)  
            {  
                System.out.println( "error in deleteDirs : "+ex.getMessage());  
                result= false;  
            }           
        }       
         return result;  
    }
    
    private static File delfile;  
    private static ArrayList<File> list ;  
    private void rootDelete(){      
            if(list!=null)  
            {  
                // remove(i) from the end empties the list as it goes; a failed delete is only
                // printed, and deleteSdFolder still returns true.
                for(int i=list.size()-1;i>=0;i--)  
                {  
                    File f=(File)list.remove(i);  
                    boolean result=f.delete();  
                    if(!result)
                    {  
                        System.out.println("文件路径:"+f.toString()+" 不存在");                        
                    }                
                }               
            }  
            else            
                System.out.println("获取文件list列表（m_dirs）为空");            
    }
    
    //recursion  
    private void visitAll(File fileordir){
        try  
        {  
            // listFiles gives null for plain files and unreadable folders, which ends the
            // recursion on that branch.
            File []dirs=fileordir.listFiles();  
            if(dirs!=null)  
            {  
                List<File> dirslist =Arrays.asList(dirs);  
                // All children are added before recursing into any of them, which keeps each
                // parent ahead of its own contents.
                list.addAll(dirslist);  
                   
                for(int i=0; i<dirslist.size(); i++){  
                    File f = dirslist.get(i);
                    visitAll(f);  
                }                                  
            }      
        }  
        catch(Exception ex)  
        {  
            System.out.println( "error in visitAll : "+ex.getMessage());  
        }         
    }  
    
    /**
     * 将一个InputStream里面的数据写入到SD卡中
     *
     * @param path 文件夹路径
     * @param fileName 文件名
     * @param input
     * @return
     */
    public boolean writeToSdCardFromInputStream(String path, String fileName, InputStream input) {
        File file = null;
        OutputStream  output = null;
        boolean blnSucceed = false;
        try{        	       
            // getSdFile(path, name) does not add the root, so path must be a full folder path
            // here, unlike writeToSdCardFromInputByteArr.
            file = getSdFile(path, fileName);
            output = new FileOutputStream(file);
            byte buffer [] = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1; the input stream is left open, so
            // the caller must close it, as moveSdFile does.
            while((len = input.read(buffer)) != -1){
                output.write(buffer, 0, len);
            }
            output.flush();
            output.close();
            blnSucceed = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return blnSucceed;
    }
    
    /**
     * 将一个byte数组里面的数据写入到SD卡中
     *
     * @param dirPath 文件夹路径
     * @param fileName 文件名
     * @param buffer
     * @return
     */
    public boolean writeToSdCardFromInputByteArr(String dirPath,String fileName ,byte[] buffer) {
        FileOutputStream output;
        boolean blnSucceed = false;
        try{        	       
            // Here dirPath is relative to the root; any existing content of the file is replaced
            // by the whole buffer.
            output = new FileOutputStream(sdCardRoot + dirPath + File.separator + fileName);
            output.write(buffer);
            blnSucceed = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return blnSucceed;
    }
 
    /**
     * 从sdcard中获取某个文件里面的内容，并转化为二进制字节数组
     *
     * @param file
     *           文件
     * @return byte[] 字节数组
     */
    public byte[] getBytesFromSdFile(File file) {
        System.out.println("file--->" + file);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
                  e.printStackTrace();
        }
        // The array is sized from file.length(); the oversize check below only prints its
        // exception and does not stop the read.
        long length = file.length();
        System.out.println("length--->" + length);
        if (length > Integer.MAX_VALUE) {
            try {
                throw new IOException("File is to large " + file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte data[] = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        try {
            // A single read may return fewer bytes than asked, so the loop advances offset until
            // the array is full or the stream ends: a 3000-byte file can arrive as 1024, 1024,
            // then 952 bytes.
            while (offset < data.length
                    && (numRead = is.read(data, offset, data.length - offset)) >= 0) {
                offset += numRead;
            }
                  } catch (IOException e) {
            e.printStackTrace();
            }
        int remainder = data.length;
        try {
            try {
                is.close();
                   } catch (IOException e) {
                e.printStackTrace();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return data;
    }
    
    /**
     * 获取SD卡下指定文件夹中的文件
     *
     * @param dirPath 文件夹路径
     * @return
     */
    public ArrayList<File> getSdFiles(String dirPath) {
        ArrayList<File> files = new ArrayList<File>();
        File tempfile = getSdFile(dirPath,"");
        File tempFiles[] = tempfile.listFiles();
        // dirPath must be an absolute path; a missing folder gives an empty list.
        if (tempFiles == null) {
                return files;
        }
        int fileNum = tempFiles.length;
        if (fileNum > 0) {
                // listFiles gives no guaranteed order, and the list keeps whatever order it
                // returns.
                for (File f : tempFiles) {
                        files.add(f);
                }
                return files;
        }
        return files;
    }
    /**
     * 获取SD卡下指定文件夹中的文件夹和指定类型的文件
     *
     * @param path 文件夹路径
     * @param types 目标文件的后缀名（最好使用 字母的小写，到时转化）
     * @return
     */
    public ArrayList<File> getSdUseableFiles(String path, String types[]) {
        ArrayList<File> files = new ArrayList<File>();
        // path must be full, because getSdFile(path, "") adds no root.
        File tempfile = getSdFile(path,"");
        File tempFiles[] = tempfile.listFiles();
        if (tempFiles != null) {
            int fileNum = tempFiles.length;
            if (fileNum > 0) {
                for (File f : tempFiles) {
                    //获取所有文件夹
                    if(f.isDirectory()){
                        files.add(f);
                    }else if(f.isFile()){
                        // With types null only subfolders are returned.
                        if(types != null){
                          //获取后缀名匹配的文件
                          for(String str : types){
                              // Suffixes are compared as given against the lowercased name, so
                              // they must be lowercase; a file matching two entries, such as
                              // "a.jpg" with types "g" and ".jpg", is added twice.
                              if(f.getName().toLowerCase().endsWith(str)){
                                  files.add(f);
                              }
                          }
                        }
                    }
                }
                return files;
            }
        }
        return files;
    }
    
    /**
     * 获取SD卡下指定文件夹中图片的名字
     * @param dirPath 文件夹路径
     * @return
     */
    public ArrayList<String> getSdImgsName(String dirPath) {
        ArrayList<String> list = new ArrayList<String>();
        File tempfile = getSdFile(dirPath,"");
        System.out.println("dirPath--->"+dirPath);
        if(tempfile != null){
            File tempFiles[] = tempfile.listFiles();
            System.out.println("fileArr--->"+tempFiles);
            if(tempFiles != null){
                System.out.println("fileArr--->"+tempFiles);
                int fileNum = tempFiles.length;
                if (fileNum > 0) {
                    for(File f : tempFiles) {
                        // Only the ".jpg" test lowercases the name: "B.JPG" is listed but "B.PNG"
                        // is not, and contains also matches names such as "a.png.txt".
                        if(f.getName().toLowerCase().contains(".jpg") ||
                           f.getName().contains(".jpeg")||
                           f.getName().contains(".png") ||
                           f.getName().contains(".gif") ){
                           list.add(f.getName());
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * 获取SD卡下指定文件夹中jpg文件的名字
     *
     * @param dirPath 文件夹路径
     * @return
     */
    public ArrayList<String> getSdFileNames(String dirPath) {
        ArrayList<String> list = new ArrayList<String>();
        File tempfile = getSdFile(dirPath,"");
        File tempFiles[] = tempfile.listFiles();
        if (tempFiles == null) {
                return list;
        }
        int fileNum = tempFiles.length;
        if (fileNum > 0) {
                for(File f : tempFiles) {
                    // The match is case-sensitive and can fall anywhere in the name, so "x.JPG" is
                    // left out while "a.jpg.bak" is listed.
                    if(f.getName().contains(".jpg")){
                        list.add(f.getName());
                    }
                }
                return list;
        }
        return list;
    }
    
    /**
     * 修改sd卡上的文件名字
     *
     * @param dirPath 文件夹路径
     * @param oldName 原文件名
     * @param newName 目前文件名
     */
    public void reNameSdFile(String dirPath, String oldName, String newName){
    	// dirPath is relative to the root; renameTo's boolean outcome is not passed back to the
    	// caller.
    	File oldFile = new File(sdCardRoot + dirPath, oldName);
    	File newFile = new File(sdCardRoot + dirPath, newName);
    	oldFile.renameTo(newFile);
    }
    
    /**
     * 拷贝sd卡上的文件
     *
     * @param srcDir 需拷贝文件的路径
     * @param srcName 需拷贝文件的名字
     * @param targetDir 目标文件的路径
     * @return boolean 
     */
    public boolean copySdFile(String srcDir, String srcName, String targetDir){
    	File oldFile = new File(sdCardRoot + srcDir, srcName);
    	boolean blnSucceed = false; 
    	// An existing target is never overwritten and gives false, as does a missing source file.
    	// The whole source is read into memory before writing.
    	if(isSdFileExist(targetDir, srcName) || !oldFile.isFile()){
    		return blnSucceed;
    	}else{
    		// An empty target file is created first, together with its folder;
    		// writeToSdCardFromInputByteArr then fills it, and both take targetDir relative to the
    		// root.
    		createFileInSdCard(targetDir, srcName);
    		System.out.println("createFileInSdCard");
    		byte[] bs  = getBytesFromSdFile(oldFile);
    		blnSucceed = writeToSdCardFromInputByteArr(targetDir, srcName, bs);
    	}
    	return blnSucceed;
    }
    
    /**
     * oldFile is a full path; path may be relative or already include the root, because
     * getSdFile(path) resolves both to the same full folder.
     */
    public boolean moveSdFile(File oldFile, String path){
        boolean succeed = false;
    	
        if (oldFile.exists()) {
        	System.out.println("path--->" + path);
        	System.out.println("filename--->" + oldFile.getName());
        	createFileInSdCard(path, oldFile.getName());
        	InputStream fis = null;
        	boolean copied = false;
        	try {
        		fis = new FileInputStream(oldFile.getPath());
        		System.out.println("oldFile.getPath()--->"+oldFile.getPath());
        		// The resolved full folder is passed on because writeToSdCardFromInputStream adds
        		// no root of its own.
        		copied = writeToSdCardFromInputStream(getSdFile(path).getPath(), oldFile.getName(), fis);
        	} catch (java.io.FileNotFoundException e) {
        		e.printStackTrace();
        	}finally {
        		try {
        			if (fis != null) {
        				fis.close();
        			}
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	// 源文件打开失败时不删除
        	if (copied) {
        		// The source is removed only after the whole copy has been written, and succeed
        		// reports that copy.
        		oldFile.delete();
        		succeed = true;
        	}
        }
 
        return succeed;

    }    

}
