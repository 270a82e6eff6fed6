import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;

/**
 * Lists the files under a directory that match an include pattern, then
 * prints the directory's size: ListFiles DIRECTORY PATTERN
 */
public class ListFiles {
    public static void main(String[] args) throws Exception {
        File directory = new File(args[0]);
        FileListerBuilder builder = new FileListerBuilder(directory);
        builder.include(args[1]);
        for (TypedFile file : builder.build().list()) {
            System.out.println(file.type() + " " + file.path());
        }
        System.out.println(FileUtils.getNearestBytes(FileUtils.getSize(directory)));
    }
}
