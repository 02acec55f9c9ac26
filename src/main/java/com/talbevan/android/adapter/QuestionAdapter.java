/*
 * Lists questions as rows numbered from 1, each with a scrolling title, an icon and a "new" badge.
 * The icon and badge depend on whether the question has a voted answer or has been discovered.
 * Rows reuse convertView, with a ViewHolder stored as the view's tag.
 */
package com.talbevan.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.android.R;
import com.talbevan.android.db.pojo.Question;

import java.util.ArrayList;

public class QuestionAdapter extends ArrayAdapter<Question>{
	
    private ArrayList<Question> questions;
    private Context context;

	public QuestionAdapter(Context context, int textViewResourceId, ArrayList<Question> questions) {
		super(context, textViewResourceId, questions);
		this.questions = questions;
		this.context = context;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A recycled row arrives as convertView carrying the holder attached by setTag when it was
    	// first inflated, so only new rows are inflated.
    	View v = convertView;
    	ViewHolder holder = null;
    	
    	if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.question_item, null);
            
            holder = new ViewHolder();
            
            holder.questionImage = (ImageView) v.findViewById(R.id.questionImage);
            holder.questionNum = (TextView) v.findViewById(R.id.questionNum);
            holder.isNew = (TextView) v.findViewById(R.id.isNew);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.questionImage = (ImageView) v.findViewById(R.id.questionImage);
            v.setTag(holder);
            
        }
    	else 
    		holder = (ViewHolder) v.getTag();
    			
    	holder.questionNum = (TextView) v.findViewById(R.id.questionNum);
    	holder.isNew = (TextView) v.findViewById(R.id.isNew);
    	holder.title = (TextView) v.findViewById(R.id.title);
    	holder.questionImage = (ImageView) v.findViewById(R.id.questionImage);
    	    	
    	// Numbering is one-based: position 0 shows the questionText string, a space, then "1:".
    	holder.questionNum.setText(context.getString(R.string.questionText)+" "+(position+1)+":");    	
        holder.title.setText(questions.get(position).getQuestion());
        // A TextView only scrolls as a marquee while it is selected, so setSelected(true) goes
        // together with MARQUEE ellipsizing.
        holder.title.setSelected(true);
        holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    	
        // A non-empty answerVoted gets the voted icon and no badge. Unvoted questions get the
        // arrow icon and show the badge only while getDiscovered is false. Because rows are
        // recycled, each branch sets both the badge and the icon so nothing carries over from an
        // earlier question.
        if(questions.get(position).getAnswerVoted() != null && !questions.get(position).getAnswerVoted().equalsIgnoreCase(""))
        {
        	holder.questionImage.setBackgroundResource(R.drawable.voted);
        	holder.isNew.setVisibility(View.INVISIBLE);
        }
        else
        {
        	if(!questions.get(position).getDiscovered()){
        		holder.isNew.setVisibility(View.VISIBLE);
        		holder.questionImage.setBackgroundResource(R.drawable.arrow);
        	}
        	else {
        		holder.isNew.setVisibility(View.INVISIBLE);
        		holder.questionImage.setBackgroundResource(R.drawable.arrow);
        		}
        }
        return v;
    }
    
    /**
     * Holds a row's child views so that a reused row reaches them through getTag.
     */
    static class ViewHolder {
    	TextView isNew;
    	TextView questionNum;
        TextView title;
        ImageView questionImage;
    }
}
