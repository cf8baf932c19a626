/*
 * Deletes a file by first renaming it into an old_log subdirectory of its parent under a numbered
 * name, then deleting the renamed file. safetyDelete drives this: getNewFilePath picks a free
 * target, moveFile renames, and the outcome of deleting the target path is returned and printed.
 */
package logback.rolling.log.gather.helper;

import java.io.File;

//move old log from gather function 
public class DeleteLog {
	
	/**
	 * Returns 0 if the rename succeeded, and -1 if it failed or threw.
	 */
	public static int moveFile(File file, String newPath) {
		try {
			if (file.renameTo(new File(newPath)))
				return 0;
			else 
				return -1;
		} catch (Exception e) { 
			e.printStackTrace();
			return -1;
		}
	}
	
	// Returns the first free "<filePath>/old_log/<fileName>_<n>" path, creating the old_log directory if needed
	public static String getNewFilePath(String filePath, String fileName) {
		int i = 0;		
		File tmpDir = new File(filePath + File.separator +  "old_log" );		
		if (!tmpDir.exists())
			tmpDir.mkdirs(); 
		// Counts up from 0, so with a.log_0 and a.log_1 taken it returns a.log_2.
		while (true) {			
			String newFileName = filePath +  File.separator +  "old_log" + File.separator + fileName + "_" + Integer.toString(i);
			File tmpFile = new File(newFileName);
			if (!tmpFile.exists())
				return newFileName;
			else
				i++;			
		}
	}
	
	public static boolean safetyDelete(File file) {
		
		String fileName = file.getName();
		String parentPath = file.getParent();
		String newFilePath = getNewFilePath(parentPath, fileName);
		System.out.println(newFilePath);
		moveFile(file, newFilePath);
		File newFile = new File(newFilePath);		
		if (newFile.delete()) {								
			System.out.println(file.getName() + " is deleted!");
			return true;
		}				
		System.out.println("Delete operation is failed.");		
		return false; 
		
	}

	public static void main(String[] args) {
		try {
			String testFilePath = "d:\\luan.txt";
			File testFile = new File(testFilePath);
			safetyDelete(testFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
