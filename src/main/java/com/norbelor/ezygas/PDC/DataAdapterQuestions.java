/*
 * Binds a list of Question objects to RecyclerView rows, each showing the question text, a 1-based
 * number and a yes/no radio group. The list is kept in a static field so the static holder's radio
 * listener can write answers back into it. Constructing a new adapter therefore replaces the list
 * seen by every existing holder. Binding puts each question's stored answer into its group, and
 * checking a button stores "Y" or "N" on that question, so the list itself holds the answers.
 */
package com.norbelor.ezygas.PDC;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norbelor.ezygas.R;

import java.util.ArrayList;
import java.util.List;

public class DataAdapterQuestions extends RecyclerView.Adapter<DataAdapterQuestions.DataObjectHolder> {
    private ArrayList<String> countries;
    Context context;
    /**
     * Static so the nested static holder can reach it; it is shared by every instance of this
     * adapter.
     */
    static List<Question> questions;

    public DataAdapterQuestions(Context context, ArrayList<Question> questions) {
        DataAdapterQuestions.questions = questions;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        private TextView question;
        private TextView MpersonN;
        private Button book1;
        private TextView Mpersoncop;
        private TextView QNO;
        private TextView total;
        RadioGroup answerGroup;

        public DataObjectHolder(View itemView, final Context context) {
            super(itemView);
            question = itemView.findViewById(R.id.question);
            QNO = itemView.findViewById(R.id.QNO);

            answerGroup = itemView.findViewById(R.id.questionanswer);

            // Store the chosen answer on the question at this row
            answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Any checked id other than R.id.yes records "N"; a cleared group (-1) records
                    // nothing. getAdapterPosition gives the holder's current row, so the answer
                    // lands on the question bound to it right now.
                    if (checkedId == R.id.yes) {
                        questions.get(getAdapterPosition()).setAnser("Y");
                        questions.get(getAdapterPosition()).getCorrectAnswer();
                    } else if (checkedId != -1) {
                        questions.get(getAdapterPosition()).setAnser("N");
                        questions.get(getAdapterPosition()).getCorrectAnswer();

                    }

                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {

        holder.question.setText(questions.get(position).getQdesc());
        // The number is 1-based: position 0 shows "1:" and position 4 shows "5:".
        holder.QNO.setText((position + 1) + ":");
        // A recycled row shows this question's own answer, not the one of its previous question.
        String answer = questions.get(position).getAnser();
        // check() fires the group's listener, which writes the same answer back. A stored value
        // other than "Y", such as "X", is shown as no and rewritten as "N". A null answer clears
        // the group, and the listener ignores the resulting -1.
        holder.answerGroup.check(answer == null ? -1 : answer.equals("Y") ? R.id.yes : R.id.no);

    }

    @Override
    public DataAdapterQuestions.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the layout params be resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_questions, parent, false);

        return new DataAdapterQuestions.DataObjectHolder(view, parent.getContext());
    }
}
