/*
 * Android list adapter that shows Apache Commons Net FTPFile entries, one row each, with an icon,
 * the name and a size. The constructor keeps the given list and decodes five icon bitmaps once.
 * getView inflates or reuses a row, caches its child views in a ViewHolder tag and fills it. For a
 * file, the lowercased name goes through the video, audio and image suffix checks in that order,
 * and the first match picks the bitmap; Formatter.formatSize supplies the size text. Directories
 * get the folder bitmap and an empty size, and lists over thirty entries can prefix each name with
 * its position.
 */
package com.cyrenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.phoenixp2p.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFileAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FTPFile> files = new ArrayList<>();
    /**
     * Decoded once here and shared by every row, so getView only assigns a bitmap and never
     * decodes.
     */
    private Bitmap docIcon, pictIcon, movieIcon, folderIcon,videoIcon;
    // prefix names with their position when the list is long
    public boolean showIndex;

    public FtpFileAdapter(Context context, List<FTPFile> files) {
        // Starts true, so long listings show positions until a caller clears this public field.
        showIndex=true;
        // Holds the caller's list itself, so each getCount and getView call reads whatever that
        // list contains at the time.
        this.files = files;
        inflater = LayoutInflater.from(context);
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
        docIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc);
        movieIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nmovie);
        videoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.vdoc);
        pictIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pict);
    }

    /**
     * Takes the suffix from the last dot, dot included, lowercases and trims it, then compares it
     * against the known names of the same length. For example, "clip.MKV" gives ".mkv", which is
     * four characters and matches. "notes.txt" gives ".txt", which is in no list, so it returns
     * false.
     */
    boolean isVideoFile(String filename)
    {
        if(filename==null)return false;
        if(filename.length()<4)return false;
        String ext="";
        int pos = filename.lastIndexOf('.');
        if(pos>=0)
        {
            ext = filename.substring(pos);
        }
        // With no dot the suffix is "" (length 0), and with a trailing dot it is "." (length 1),
        // so both are rejected here, along with any suffix of 15 or more characters.
        if(ext.length()>=15)return false;
        if(ext.length()<=1)return false;
        ext=ext.toLowerCase().trim();
        // Within each bucket every candidate has the bucket's length, so indexOf >= 0 amounts to
        // an exact match. The 7-and-over bucket also accepts longer suffixes that contain
        // ".dvr-ms", such as ".dvr-msx".
        if(ext.length()>=7)
        {
            if(ext.indexOf(".dvr-ms")>=0)return true;
            return false;
        }
        if(ext.length()==6)
        {
            if(ext.indexOf(".mpeg2")>=0||ext.indexOf(".mpeg4")>=0||ext.indexOf(".hdmov")>=0)return true;
            return false;
        }
        if(ext.length()==5)
        {
            if(ext.indexOf(".rmvb")>=0||ext.indexOf(".mpv2")>=0||ext.indexOf(".xesc")>=0||ext.indexOf(".navi")>=0||ext.indexOf(".data")>=0||ext.indexOf(".3gp2")>=0||ext.indexOf(".3gpp")>=0||ext.indexOf(".flic")>=0||ext.indexOf(".xvid")>=0||ext.indexOf(".divx")>=0||ext.indexOf(".webm")>=0||ext.indexOf(".mk3d")>=0||ext.indexOf(".x265")>=0||ext.indexOf(".hevc")>=0||ext.indexOf(".h265")>=0||ext.indexOf(".x264")>=0||ext.indexOf(".h264")>=0||ext.indexOf(".mp4v")>=0||ext.indexOf(".mpeg")>=0||ext.indexOf(".m2ts")>=0||ext.indexOf(".evob")>=0||ext.indexOf(".mp4v")>=0)return true;
            return  false;
        }
        if(ext.length()==4)
        {
            if(ext.indexOf(".avi")>=0||ext.indexOf(".bik")>=0||ext.indexOf(".ogg")>=0||ext.indexOf(".wtv")>=0||ext.indexOf(".bin")>=0||ext.indexOf(".img")>=0||ext.indexOf(".dat")>=0||ext.indexOf(".3g2")>=0||ext.indexOf(".mov")>=0||ext.indexOf(".flv")>=0||ext.indexOf(".f4v")>=0||ext.indexOf(".f4a")>=0||ext.indexOf(".hdv")>=0||ext.indexOf(".wtv")>=0||ext.indexOf(".dvr")>=0||ext.indexOf(".mxf")>=0||ext.indexOf(".nsv")>=0||ext.indexOf(".gxf")>=0||ext.indexOf(".fli")>=0||ext.indexOf(".flc")>=0||ext.indexOf(".nut")>=0||ext.indexOf(".3iv")>=0||ext.indexOf(".vfw")>=0||ext.indexOf(".ogx")>=0||ext.indexOf(".ogv")>=0||ext.indexOf(".ogm")>=0||ext.indexOf(".264")>=0||ext.indexOf(".265")>=0||ext.indexOf(".avc")>=0||ext.indexOf(".m4v")>=0||ext.indexOf(".evo")>=0||ext.indexOf(".mlv")>=0||ext.indexOf(".asf")>=0||ext.indexOf(".mkv")>=0||ext.indexOf(".mp4")>=0||ext.indexOf(".wmv")>=0||ext.indexOf(".3gp")>=0||ext.indexOf(".yuv")>=0||ext.indexOf(".y4m")>=0||ext.indexOf(".m2t")>=0||ext.indexOf(".mts")>=0||ext.indexOf(".mtv")>=0||ext.indexOf(".mpg")>=0||ext.indexOf(".mpe")>=0||ext.indexOf(".vob")>=0||ext.indexOf(".vro")>=0||ext.indexOf(".wma")>=0||ext.indexOf(".wmv")>=0||ext.indexOf(".iso")>=0||ext.indexOf(".bin")>=0||ext.indexOf(".cue")>=0)return true;
            return false;


        }
        if(ext.length()==3)
        {
            if(ext.indexOf(".ts")>=0||ext.indexOf(".tp")>=0||ext.indexOf(".qt")>=0||ext.indexOf(".rm")>=0||ext.indexOf(".wm")>=0||ext.indexOf(".dv")>=0)return true;
            return false;

        }
        if(ext.length()<=2)return false;
        return false;


    }
    /**
     * Uses the same suffix scheme as isVideoFile, but rejects suffixes of 10 or more characters.
     * For example, "track.flac" gives ".flac", which falls in the 5-character bucket and matches.
     */
    boolean isAudioFile(String filename)
    {
        if(filename==null)return false;
        if(filename.length()<4)return false;

        String ext="";
        int pos = filename.lastIndexOf('.');
        if(pos>=0)
        {
            ext = filename.substring(pos);
        }
        if(ext.length()>=10)return false;
        if(ext.length()<=1)return false;
        ext=ext.toLowerCase().trim();
        // Suffixes of 6 to 9 characters share this bucket, and indexOf compares them with the 6-,
        // 7- and 8-character names, so ".dtshd", ".truehd" and ".true-hd" all match.
        if(ext.length()>=6)
        {
            if(ext.indexOf(".true-hd")>=0||ext.indexOf(".truehd")>=0||ext.indexOf(".thd+ac3")>=0||ext.indexOf(".dtshd")>=0||ext.indexOf(".dts-hd")>=0)return true;
            return false;
        }
        if(ext.length()==5)
        {
            if(ext.indexOf(".flac")>=0||ext.indexOf(".eac3")>=0||ext.indexOf(".aiff")>=0||ext.indexOf(".aifc")>=0||ext.indexOf(".lpcm")>=0||ext.indexOf(".weba")>=0||ext.indexOf(".adts")>=0)return true;
            return false;
        }
        if(ext.length()==4)
        {
            if(ext.indexOf(".mp3")>=0||ext.indexOf(".aob")>=0||ext.indexOf(".drc")>=0||ext.indexOf(".cda")>=0||ext.indexOf(".caf")>=0||ext.indexOf(".qcp")>=0||ext.indexOf(".rmi")>=0||ext.indexOf(".voc")>=0||ext.indexOf(".w64")>=0||ext.indexOf(".a52")>=0||ext.indexOf(".669")>=0||ext.indexOf(".mlp")>=0||ext.indexOf(".dts")>=0||ext.indexOf(".a52")>=0||ext.indexOf(".ac3")>=0||ext.indexOf(".thd")>=0||ext.indexOf(".pcm")>=0||ext.indexOf(".tta")>=0||ext.indexOf(".aif")>=0||ext.indexOf(".snd")>=0||ext.indexOf(".adt")>=0||ext.indexOf(".mpa")>=0||ext.indexOf(".mp1")>=0||ext.indexOf(".mp2")>=0||ext.indexOf(".m2a")>=0||ext.indexOf(".aac")>=0||ext.indexOf(".m4a")>=0||ext.indexOf(".spx")>=0||ext.indexOf(".oga")>=0||ext.indexOf(".f4a")>=0||ext.indexOf(".ape")>=0||ext.indexOf(".wma")>=0||ext.indexOf(".wav")>=0)return true;
            return false;


        }
        if(ext.length()==3)
        {
            if(ext.indexOf(".au")>=0||ext.indexOf(".xm")>=0||ext.indexOf(".ra")>=0)return true;
            return false;

        }
        return false;


    }
    /**
     * Only 4- and 5-character suffixes can match, and every other length returns false. For
     * example, "photo.jpeg" is true, while "icon.gif" gives ".gif", which is not listed, so it is
     * false.
     */
    boolean isImageFile(String filename)
    {
        if(filename==null)return false;
        if(filename.length()<4)return false;
        String ext="";
        int pos = filename.lastIndexOf('.');
        if(pos>=0)
        {
            ext = filename.substring(pos);
        }
        if(ext.length()>=10)return false;
        if(ext.length()<=1)return false;
        ext=ext.toLowerCase().trim();
        if(ext.length()>=6)
        {

            return  false;
        }
        if(ext.length()==5)
        {
            if(ext.indexOf(".jpeg")>=0||ext.indexOf(".webp")>=0||ext.indexOf(".tiff")>=0)return true;
            return  false;
        }
        if(ext.length()==4)
        {
            if(ext.indexOf(".png")>=0||ext.indexOf(".jpg")>=0||ext.indexOf(".bmp")>=0||ext.indexOf(".svg")>=0)return true;
            return false;


        }
        if(ext.length()==3)
        {
            return  false;

        }
        return false;


    }
    @Override
    public int getCount() {
        // The list view asks for exactly this many rows, so positions passed to getView stay
        // within the list.
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the FTPFile at that position typed as Object; callers cast it back.
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an entry's id changes whenever the list is reordered
        // or trimmed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its three child views are looked up once, then stored in the
        // tag. A recycled row skips both steps and reads its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ftp_list, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.sizeText = (TextView) convertView.findViewById(R.id.text_size);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // The position prefix is zero-based. For example, entry 5 of a 40-entry list named "a.txt"
        // shows "<5> a.txt". Lists of 30 or fewer always show the bare name.
        if(files.size()>30) {
            if(showIndex) {
                String itmstr = "<" + String.valueOf(position) + "> " + files.get(position).getName();
                holder.nameText.setText(itmstr);
            }
            else
                holder.nameText.setText(files.get(position).getName());
        }
        else
        {
            // Guard for an empty list on the short-list path: the row is returned unfilled.
            if(files.size()<=0)return convertView;
            holder.nameText.setText(files.get(position).getName());

        }


        if (!files.get(position).isDirectory()) {
            // The name is lowercased and trimmed once here; each check method lowercases and trims
            // its suffix again on its own.
            String pathname=files.get(position).getName().toLowerCase().trim();
            // Order matters: a name passing several checks gets the bitmap of the first one, and
            // names matching none get the last fallback bitmap.
            if(isVideoFile(pathname))
            {
                holder.icon.setImageBitmap(docIcon);//docIcon
            }
            else if(isAudioFile(pathname))
            {
                holder.icon.setImageBitmap(videoIcon);//videoIcon
            }
            else if(isImageFile(pathname))
            {
                holder.icon.setImageBitmap(pictIcon);//pictIcon
            }
            else {
                holder.icon.setImageBitmap(movieIcon);//movieIcon

            }
            // FTPFile's long size is widened to double for formatSize, so 2048 bytes shows as
            // "2.00 KB".
            holder.sizeText.setText(Formatter.formatSize(files.get(position).getSize()));
        } else {
            holder.icon.setImageBitmap(folderIcon);
            // The size is cleared so a recycled row does not keep the size of the file it showed
            // before.
            holder.sizeText.setText("");
        }
        return convertView;
    }

    /**
     * Per-row cache of the icon and two text views, kept in the row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        private ImageView icon;
        private TextView nameText, sizeText;
    }
}
