/*
 * Adapts a list of file paths into list or grid cells in one of three modes held in option. Mode 0
 * shows file-browser rows with back entries, folder icons and image files. Mode 1 shows gallery
 * thumbnails keyed by path. Mode 2 shows numbered page cells whose count is numPage. The
 * constructor used picks mode 1 or mode 0. Image loading goes through ImageLoader, and only while
 * displayFlag is set by startToLoadImage and cleared by stopToLoadImage.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;


import java.io.File;
import java.util.List;

public class PhotoAdapter extends BaseAdapter{

    /**
     * Set as the tag of each produced cell; text is only assigned, and tv stays null outside mode
     * 0.
     */
    public static class ViewHolder
    {
    	public TextView tv; 
        public String text;
        public ImageView image;
    }     	
	
	private Activity activity;

    public  List<String> data;
	public  List<String> items;
    /**
     * Static, so every construction replaces the inflater shared by all instances with one from
     * the newest activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    private boolean displayFlag = false;
    private int option = 1;
    private int numPage = 0;
    /**
     * Defaults kept by the four-argument constructor, which does not read the localized strings.
     */
    private String backToSD = "Back to /sdcard";
    private String back = "Back..";
    
    /**
     * Gallery mode without markers; size is handed to the ImageLoader.
     */
    public PhotoAdapter(Activity a, List<String> d, int size) 
    {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(), size);
        items = null; 
        this.option = 1;
        this.backToSD = a.getString(R.string.STR_IDX_Back_SDCard);
   		this.back     = a.getString(R.string.STR_IDX_Back);
    }
    
    /**
     * Browser mode: items must run parallel to data, with "b1" or "b2" at a position marking a
     * back entry and anything else marking a real path.
     */
    public PhotoAdapter(Activity a, List<String> d, List<String> items, int size) 
    {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(), size);
        this.items = items; 
        this.option = 0;
    }    
    
    public void startToLoadImage()
    {
    	displayFlag = true;
    }
    
    public void stopToLoadImage()
    {
    	displayFlag = false;
    }
    
    public int getCount() 
    {
    	if( this.option == 2 )
    	{
    		return numPage;
    	}
    	else
        	return data.size();
    }

    public Object getItem(int position) 
    {
        // Returns the boxed position, not the path at that position.
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }
    

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi=convertView;

    	Log.v("gallery", "getview position = " + position + " view = " + convertView );
        
        // Each call inflates a new layout and attaches a fresh holder, so convertView is never
        // reused.
        ViewHolder holder = new ViewHolder();

        if( this.option == 1 || this.option == 2 )
        {
            vi = inflater.inflate(R.layout.galleryitem, null);
            holder.text = "";
            holder.image =(ImageView)vi.findViewById(R.id.image);
        }
        else
        {
            if( this.option == 0 )
            {
        		vi = inflater.inflate(R.layout.photo_row, null);    		
                holder.tv = (TextView) vi.findViewById(R.id.text);
                holder.text = "";
                holder.image =(ImageView)vi.findViewById(R.id.photo_icon);            
            }
        }
        vi.setTag( holder );

        if( this.option == 0 && items != null )
        {
            // The File is only queried in the last branch, to get the name and directory flag of a
            // real path.
            File f  = new File(data.get(position));
            if( items.get(position).equals("b1") )
            {
           		holder.tv.setText(backToSD);           		
           		holder.image.setImageResource(R.drawable.back01);
            }            	
            else if( items.get(position).equals("b2") )
            {
           		holder.tv.setText(back);
           		holder.image.setImageResource(R.drawable.back02);
            }          
            else 
            {
           		holder.tv.setText(f.getName());
           		if( f.isDirectory() )
           		{
           			holder.image.setImageResource(R.drawable.folder);
           		}
           		else
           		{
           			holder.image.setImageResource(R.drawable.stub);
                	// The path tag is set before DisplayImage so the cell can be matched with the
                	// path it was asked to show.
                	holder.image.setTag(data.get(position));  
                	holder.image.setScaleType(ScaleType.FIT_CENTER);
                	if( displayFlag )
                	{
                		imageLoader.DisplayImage(data.get(position), activity, holder.image);
                	}
           		}
            }            
        }                	
        else if( this.option == 1 )
        {  
           	// Keeps the last segment after '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; split
           	// drops trailing empty strings, so "/sdcard/dir/" gives "dir".
           	String [] temp = data.get(position).split("/");
           	String FileName = temp[temp.length-1];

           	holder.text = FileName;
           	holder.image.setTag(data.get(position));  
         	holder.image.setScaleType(ScaleType.FIT_CENTER);
         	if( displayFlag )
         	{
         		imageLoader.DisplayImage(data.get(position), activity, holder.image);
         	}
         }
         else if( this.option == 2 )
         {
        	 holder.text = position + "";
           	 // An Integer tag, which is the type PtGThumbLoader casts a view's tag to when it
           	 // checks whether a finished page still belongs to that view.
           	 holder.image.setTag(position);
           	 holder.image.setScaleType(ScaleType.FIT_CENTER);
         }       	
        return vi;
    }
}
