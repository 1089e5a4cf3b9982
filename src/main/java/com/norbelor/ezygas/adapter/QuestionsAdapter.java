/*
 * Shows a list of yes/no questions and records each answer in a static list indexed like the
 * questions. Each row's buttons write Y or N into selectedAnswers at the row's position, and
 * getView reads that list back to restore the checked button whenever a row is built again.
 */
package com.norbelor.ezygas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norbelor.ezygas.R;
import com.norbelor.ezygas.data.QuestionData;

import java.util.ArrayList;

public class QuestionsAdapter extends BaseAdapter {
    /**
     * Static, so other classes can read the answers; each new adapter replaces it with a fresh
     * list, dropping earlier answers.
     */
    public static ArrayList<String> selectedAnswers;
    ArrayList<QuestionData> questions;
    Context context;
    LayoutInflater inflater;

    public QuestionsAdapter(Context context, ArrayList<QuestionData> questions) {

        this.questions = questions;
        this.context = context;
        selectedAnswers = new ArrayList<String>();
        // Every question starts at Not Attempted, so the list is as long as questions and
        // set(position, ...) stays in range.
        for (int i = 0; i < questions.size(); i++)
            selectedAnswers.add("Not Attempted");
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final QuestionData question = questions.get(position);
        // A new row is inflated on every call and convertView is ignored, so listeners from an old
        // row never write into another question's slot.
        convertView= inflater.inflate(R.layout.adapter_questions,parent,false);
        TextView idView =convertView.findViewById(R.id.adapter_id);
        TextView qdescView = convertView.findViewById(R.id.adapter_qdesc);
        RadioButton noButton = convertView.findViewById(R.id.radio_no);
        RadioButton yesButton = convertView.findViewById(R.id.radio_yes);
        RadioGroup radioGroup = convertView.findViewById(R.id.radio_layout);
        qdescView.setText(""+question.getQdesc());
        // Restored before the listeners are attached, so setChecked here does not write back into
        // selectedAnswers.
        if("Y".equals(selectedAnswers.get(position))){
            yesButton.setChecked(true);
        } else if("N".equals(selectedAnswers.get(position))){
            noButton.setChecked(true);
        }
        yesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checkedId) {
                // Only becoming checked writes Y; being unchecked leaves the stored answer as it
                // is.
                if(checkedId){
                    selectedAnswers.set(position,"Y");
                }
            }
        });

        noButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checkedId) {
                if(checkedId){
                    selectedAnswers.set(position,"N");
                }
            }
        });
        return convertView;
    }
}
