/*
 * Supplies the views for a grid of directory contacts, where each list element is a map of string
 * keys to values. getView inflates the contact layout only when no recycled view is passed in, and
 * keeps its child views in a holder stored as the view's tag. It then fills the name line from
 * title, first and last name, and the position line from the job title or else the department, in
 * upper case.
 */
package com.pelnobex.campusm.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.cbscampus.R;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DirectoryListAdapter extends ArrayAdapter<Object> {
    private ArrayList<Object> items;    
    /**
     * Static, so every adapter instance shares it, and each constructor call replaces it with one
     * from the newest context.
     */
    private static LayoutInflater inflater=null;
     
    public DirectoryListAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
                
        super(context, textViewResourceId, items);
        
        this.items = items;     
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every element must be a HashMap<String,Object> or null; any other type throws
        // ClassCastException here.
        HashMap<String,Object> item = (HashMap<String,Object>)items.get(position);
                
        DirectoryItemHolder holder;
        if (convertView == null) {
            holder = new DirectoryItemHolder();
            convertView = inflater.inflate(R.layout.griditem_directory_contact, null);
                
            holder.name = (TextView)convertView.findViewById(R.id.tvContactName);       
            holder.position = (TextView)convertView.findViewById(R.id.tvContactPosition);        
            holder.badge = (ImageView)convertView.findViewById(R.id.ivContactImage);         
            convertView.setTag(holder);
        } else {
            holder = (DirectoryItemHolder) convertView.getTag();
        }
        

        if(item!=null){

           
            String name = "";
            // Example: title Dr, firstName Ann and lastName Lee build "Dr Ann Lee"; a key that is
            // present with an empty value is skipped.
            if(item.containsKey("title") && !item.get("title").equals("")){
                name+=item.get("title")+" ";
            }
            if(item.containsKey("firstName") && !item.get("firstName").equals("")){
                name+=item.get("firstName");
            }
            if(item.containsKey("lastName") && !item.get("lastName").equals("")){
                name+=" "+item.get("lastName");
            }   

            holder.name.setText(name);
            
            String title = "";
            // Department is used only when the job title is absent or empty, e.g. jobTitle "" and
            // dept Finance show FINANCE.
            if(item.containsKey("jobTitle") && !item.get("jobTitle").equals("")){
                title+=item.get("jobTitle");
            }
            else if(item.containsKey("dept") && title.equals("") && !item.get("dept").equals("")){
                title+=item.get("dept");    
            }
            // A fixed locale keeps the upper-casing the same whatever the device language.
            title = title.toUpperCase( Locale.UK);
            holder.position.setText(title);
            
            
        }  
        return convertView;
    }
    
        
    public class DirectoryItemHolder {
        public TextView  name;
        public TextView position;
        public ImageView badge;
    }
}
