/*
 * Shows an inspection checklist and collects one answer per question before the flow moves on to
 * image upload. Questions come from the local database when it has rows; otherwise they come from
 * a web service whose JSON reply arrives in postResult. The requestType field, set before each
 * call, tells postResult how to read the reply. Downloaded questions are stored along with a
 * version string kept in the session, and later replies replace the stored rows only when that
 * version changes. When the checklist is not shown, the order extras are forwarded to
 * DisplayActivity or Payment depending on the available balance.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norbelor.ezygas.adapter.QuestionsAdapter;
import com.norbelor.ezygas.data.QuestionData;
import com.norbelor.ezygas.data.QuestionDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTaskNew;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questions extends SmartLPG implements WebserviceCallback {

    RelativeLayout mainLayout;
    Boolean pendingFlag = false;
    String statusText = "";
    /**
     * Rows bound to the list. The list is replaced wholesale on each load rather than edited in
     * place, so the adapter is rebuilt each time the rows change.
     */
    ArrayList<QuestionData> questionList;
    ListView questionsListView;
    Button submitButton;
    /**
     * Selects how postResult parses the next reply. "version" reads a status-and-version record,
     * "questionans" is ignored, and any other value is read as a question list. It must be set
     * before callWebservice, which also reads it when offline.
     */
    String requestType;
    QuestionsAdapter questionsAdapter;
    QuestionDatabaseHelper databaseHelper;
    SessionManager sessionManager;
    /**
     * Version of the question set. It starts as the VERSION extra and is overwritten by a version
     * reply. It is compared with the version saved in the session to decide whether the stored
     * questions are stale.
     */
    String serverVersion;
    float availableBalance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        mainLayout = findViewById(R.id.mainlayout);
        mainLayout.setVisibility(View.VISIBLE);
        questionList=new ArrayList<QuestionData>();
        questionsListView=findViewById(R.id.list_questions);
        submitButton=findViewById(R.id.btn_submit);
        databaseHelper=new QuestionDatabaseHelper(getApplicationContext());
        serverVersion=getIntent().getStringExtra("VERSION");
        sessionManager = new SessionManager(this);
        sessionManager.setDisplayQuestions(true);

        // When true, the checklist is shown. Otherwise the checklist is skipped and the user goes
        // straight to the next payment step.
        if(sessionManager.getDisplayQuestions())
        {
            // Stored questions are shown at once. The adapter holds this list object, so a later
            // download must build a new adapter to show fresh rows.
            questionList=databaseHelper.getQuestionItemList();
            questionsAdapter=new QuestionsAdapter(this,questionList);
            questionsListView.setAdapter(questionsAdapter);
            // A download is triggered only when the database is empty, so this path never
            // refreshes a set that is already stored.
            if(questionList.isEmpty())
            {
                requestType="question";
                callWebservice("https://gas-service.example/webapi/api/"+"GetInspectionQuetions?"+"insptype=pd"+"&LangaugeCode=en"+"&isactive=y");
            }
        }
        else{

            // Precondition: available_balance must be a parseable number; a missing extra or text
            // such as "abc" throws here. A value of "0" or "-5" goes to Payment, and "12.5" goes
            // to DisplayActivity.
            availableBalance=Float.parseFloat(getIntent().getStringExtra("available_balance"));

            // A positive balance skips payment. The order details are copied key by key, so any
            // key not listed here is not forwarded.
            if(availableBalance>0) {
                //if available balance>0
                Intent intent = new Intent(Questions.this, DisplayActivity.class);
                intent.putExtra("actualProdPrice", getIntent().getStringExtra("actualProdPrice"));
                intent.putExtra("consumerNo", getIntent().getStringExtra("consumerNo"));
                intent.putExtra("consflag", getIntent().getStringExtra("consflag"));
                intent.putExtra("cashMemoOrinvoiceNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                intent.putExtra("transationRef", getIntent().getStringExtra("transationRef"));
                intent.putExtra("Consumer_Number", getIntent().getStringExtra("Consumer_Number"));
                intent.putExtra("CashMemoDate", getIntent().getStringExtra("CashMemoDate"));
                intent.putExtra("smartcardno", getIntent().getStringExtra("smartcardno"));
                intent.putExtra("discount", getIntent().getStringExtra("discount"));
                intent.putExtra("eligible_discount", getIntent().getStringExtra("eligible_discount"));
                intent.putExtra("close_type", getIntent().getStringExtra("close_type"));
                intent.putExtra("available_balance",getIntent().getStringExtra("available_balance"));
                intent.putExtra("payment_type", getIntent().getStringExtra("payment_type"));
                intent.putExtra("quantity", getIntent().getStringExtra("quantity"));
                intent.putExtra("ucid", getIntent().getStringExtra("ucid"));
                intent.putExtra("paymentflag", getIntent().getStringExtra("paymentflag"));
                startActivity(intent);
            }
            else {
                // A zero or negative balance sends the same order extras to the payment screen.
                Intent intent = new Intent(Questions.this, Payment.class);
                intent.putExtra("actualProdPrice", getIntent().getStringExtra("actualProdPrice"));
                intent.putExtra("consumerNo", getIntent().getStringExtra("consumerNo"));
                intent.putExtra("consflag", getIntent().getStringExtra("consflag"));
                intent.putExtra("cashMemoOrinvoiceNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                intent.putExtra("transationRef", getIntent().getStringExtra("transationRef"));
                intent.putExtra("Consumer_Number", getIntent().getStringExtra("Consumer_Number"));
                intent.putExtra("CashMemoDate", getIntent().getStringExtra("CashMemoDate"));
                intent.putExtra("smartcardno", getIntent().getStringExtra("smartcardno"));
                intent.putExtra("discount", getIntent().getStringExtra("discount"));
                intent.putExtra("eligible_discount", getIntent().getStringExtra("eligible_discount"));
                intent.putExtra("close_type", getIntent().getStringExtra("close_type"));
                intent.putExtra("available_balance",getIntent().getStringExtra("available_balance"));
                intent.putExtra("eligible_discount", getIntent().getStringExtra("eligible_discount"));
                intent.putExtra("close_type", getIntent().getStringExtra("close_type"));
                intent.putExtra("available_balance",getIntent().getStringExtra("available_balance"));
                intent.putExtra("quantity", getIntent().getStringExtra("quantity"));
                intent.putExtra("ucid", getIntent().getStringExtra("ucid"));
                intent.putExtra("paymentflag", getIntent().getStringExtra("paymentflag"));
                startActivity(intent);
            }

        }
        // Builds the answer string and moves on only when no question is left at "Not Attempted".
        submitButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {


                String jsonAnswersList;
                jsonAnswersList="";
                int selectedAnswerCount =0;

                // Pairs each index of the adapter's answer list with the list item at the same
                // position, so both must keep the same length and order. An empty answer list
                // passes through with an empty MESSAGE.
                for(int position=0;position<questionsAdapter.selectedAnswers.size();position++)
                {


                    ListAdapter adapter=questionsListView.getAdapter();
                    QuestionData dataModel= (QuestionData) adapter.getItem(position);

                    // This is the adapter's value for an unanswered question; each one counts as
                    // missing.
                    if(questionsAdapter.selectedAnswers.get(position).equals("Not Attempted")){

                        ++selectedAnswerCount;

                    }
                    else {
                        // Answers are joined as qrefno*answer pairs separated by commas, with no
                        // leading comma. For example, question 101 answered Yes and question 102
                        // answered No give "101*Yes,102*No".
                        if(jsonAnswersList.equals(""))
                        {
                            jsonAnswersList=jsonAnswersList + dataModel.getQrefno()+"*"+ questionsAdapter.selectedAnswers.get(position);
                        }
                        else{
                            jsonAnswersList=jsonAnswersList+","+dataModel.getQrefno()+"*"+questionsAdapter.selectedAnswers.get(position);
                        }
                    }

                }

                // Proceeds only when every question has an answer.
                if(selectedAnswerCount==0)
                {
                    Intent intent = new Intent(Questions.this, ImageNameUpload.class);
                    // All incoming extras are copied first. The puts below then add MESSAGE and
                    // set the listed order keys again with the same values.
                    intent.putExtras(getIntent());
                    intent.putExtra("MESSAGE", jsonAnswersList);
                    intent.putExtra("actualProdPrice", getIntent().getStringExtra("actualProdPrice"));
                    intent.putExtra("consumerNo", getIntent().getStringExtra("consumerNo"));
                    intent.putExtra("consflag", getIntent().getStringExtra("consflag"));
                    intent.putExtra("cashMemoOrinvoiceNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                    intent.putExtra("transationRef", getIntent().getStringExtra("transationRef"));
                    intent.putExtra("Consumer_Number", getIntent().getStringExtra("Consumer_Number"));
                    intent.putExtra("CashMemoDate", getIntent().getStringExtra("CashMemoDate"));
                    intent.putExtra("smartcardno", getIntent().getStringExtra("smartcardno"));
                    intent.putExtra("discount", getIntent().getStringExtra("discount"));
                    intent.putExtra("eligible_discount", getIntent().getStringExtra("eligible_discount"));
                    intent.putExtra("close_type", getIntent().getStringExtra("close_type"));
                    intent.putExtra("available_balance",getIntent().getStringExtra("available_balance"));
                    startActivity(intent);
                }

                else{
                    // At least one answer is still missing, so the user stays on this screen.
                    showToastMsg("Please choose answers for all Question");
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume. Unregistering a receiver that was never
        // registered throws, so the two calls must stay together.
        unregisterReceiver(myReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume so that an ACTION_HOME broadcast closes this screen.
        registerReceiver(myReceiver, new IntentFilter(
                Constants.ACTION_HOME));

    }
    /**
     * Any ACTION_HOME broadcast received while registered finishes this activity.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            finish();

        }
    };

    /**
     * Sends the request when a connection exists, and the reply comes back through postResult.
     * Offline, only a "version" request falls back to the stored questions; any other request type
     * does nothing and shows no message.
     */
    private void callWebservice(String uri) {
        if(ConnectionDetector.isConnected(Questions.this))
        {
            // Runs in the background behind a loader message. This activity is passed as the
            // callback, so postResult runs when the reply arrives.
            new PostTaskNew(Questions.this, Constants.LOADER_MESSAGE,(WebserviceCallback)Questions.this).execute(uri);
        }
        else if(requestType.equals("version"))
        {
            // offline: show the questions stored locally
            ArrayList<QuestionData> questionData;
            // Shows whatever is stored, which may be nothing, without checking the version.
            questionData=databaseHelper.getQuestionItemList();
            questionsAdapter=new QuestionsAdapter(this,questionData);
            questionsListView.setAdapter(questionsAdapter);
        }
    }
    /**
     * Dispatches on the requestType set before the call. It may chain a second call by changing
     * requestType and calling callWebservice again.
     */
    @Override
    public void postResult(String message) {

        // These defaults stay empty if parsing fails, which makes the success check below false.
        String statusMsg = "", statucode = "", distributercode="",isPDC="",recordsflag="",languagecode="",version="";

        if(requestType.equals("version"))
        {

            try {
                JSONObject jsonObject=new JSONObject(message);
                statucode = jsonObject.getString("StatuCode");
                statusMsg = jsonObject.getString("Status");
                message = jsonObject.getString("Message");
                JSONArray jsonArray=jsonObject.getJSONArray("Data");
                // Each Data entry overwrites these fields, so only the last entry's values are
                // used. An empty array leaves isPDC empty.
                for(int i=0;i<jsonArray.length();i++)
                {
                    jsonObject=jsonArray.getJSONObject(i);
                    distributercode=jsonObject.getString("DistributorCode");
                    isPDC=jsonObject.getString("IsPDC");
                    languagecode=jsonObject.getString("LanguageCode");
                    recordsflag=jsonObject.getString("RecordsFlag");
                    version=jsonObject.getString("Version");
                    serverVersion=version;
                }
            } catch (JSONException e) {
                // A malformed reply is only logged, and the flow continues into the forwarding
                // branch.
                e.printStackTrace();
            }

            // All three must match, ignoring case: StatuCode "1", Status "Success" and IsPDC "Y"
            // fetch the checklist. Anything else, such as IsPDC "N", forwards to the next step.
            if (statucode.equalsIgnoreCase("1") && statusMsg.equalsIgnoreCase("Success") && isPDC.equalsIgnoreCase("Y")) {
                mainLayout.setVisibility(View.VISIBLE);
                String questionURL="https://gas-service.example/webapi/api/"+"GetInspectionQuetions?"+"insptype=pd"+"&LangaugeCode=en"+"&isactive=y";
                // requestType must change before the call so that the reply is parsed as a
                // question list.
                requestType="question";
                callWebservice(questionURL);
            }

            else{

                // Same balance rule as in onCreate: a positive value opens DisplayActivity, and
                // zero or less opens Payment.
                availableBalance=Float.parseFloat(getIntent().getStringExtra("available_balance"));
                if(availableBalance>0) {
                    //if available balance>0
                    Intent intent = new Intent(Questions.this, DisplayActivity.class);
                    intent.putExtra("actualProdPrice", getIntent().getStringExtra("actualProdPrice"));
                    intent.putExtra("consumerNo", getIntent().getStringExtra("consumerNo"));
                    intent.putExtra("consflag", getIntent().getStringExtra("consflag"));
                    intent.putExtra("cashMemoOrinvoiceNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                    intent.putExtra("transationRef", getIntent().getStringExtra("transationRef"));
                    intent.putExtra("Consumer_Number", getIntent().getStringExtra("Consumer_Number"));
                    intent.putExtra("CashMemoDate", getIntent().getStringExtra("CashMemoDate"));
                    intent.putExtra("smartcardno", getIntent().getStringExtra("smartcardno"));
                    intent.putExtra("discount", getIntent().getStringExtra("discount"));
                    intent.putExtra("eligible_discount", getIntent().getStringExtra("eligible_discount"));
                    intent.putExtra("close_type", getIntent().getStringExtra("close_type"));
                    intent.putExtra("available_balance",getIntent().getStringExtra("available_balance"));
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(Questions.this, Payment.class);
                    intent.putExtra("actualProdPrice", getIntent().getStringExtra("actualProdPrice"));
                    intent.putExtra("consumerNo", getIntent().getStringExtra("consumerNo"));
                    intent.putExtra("consflag", getIntent().getStringExtra("consflag"));
                    intent.putExtra("cashMemoOrinvoiceNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                    intent.putExtra("transationRef", getIntent().getStringExtra("transationRef"));
                    intent.putExtra("Consumer_Number", getIntent().getStringExtra("Consumer_Number"));
                    intent.putExtra("CashMemoDate", getIntent().getStringExtra("CashMemoDate"));
                    intent.putExtra("smartcardno", getIntent().getStringExtra("smartcardno"));
                    intent.putExtra("discount", getIntent().getStringExtra("discount"));
                    intent.putExtra("eligible_discount", getIntent().getStringExtra("eligible_discount"));
                    intent.putExtra("close_type", getIntent().getStringExtra("close_type"));
                    intent.putExtra("available_balance",getIntent().getStringExtra("available_balance"));
                    startActivity(intent);
                }
                // Closes this screen after forwarding, so going back skips the checklist.
                finish();
            }

        }
        else if(!requestType.equals("questionans"))
        {
            // A fresh list is built here. On a JSON error it keeps the entries that were parsed
            // before the error.
            questionList=new ArrayList<QuestionData>();
            try {
                JSONObject jsonObject=new JSONObject(message);
                JSONArray jsonArray=jsonObject.getJSONArray("Data");
                for(int i=0;i<jsonArray.length();i++)
                {
                    QuestionData data=new QuestionData();

                    // Every listed key must be present in each entry. A missing key throws and
                    // stops the loop at that entry.
                    jsonObject=jsonArray.getJSONObject(i);
                    data.setId(jsonObject.getString("Id"));
                    data.setQrefno(jsonObject.getString("QrefNo"));
                    data.setQtype(jsonObject.getString("Qtype"));
                    data.setQdesc(jsonObject.getString("Qdesc"));
                    data.setAnscntrltype(jsonObject.getString("AnsCntrlType"));
                    data.setCntrlstring(jsonObject.getString("cntrlString"));
                    data.setIsmandatory(jsonObject.getString("IsMandatory"));
                    data.setRating(jsonObject.getString("Rating"));
                    data.setCorrectanswer(jsonObject.getString("CorrectAnswer"));
                    data.setLanguagecode(jsonObject.getString("LanguageCode"));
                    data.setVersion(jsonObject.getString("Version"));
                    data.setIsactive(jsonObject.getString("Isactive"));
                    data.setInsptype(jsonObject.getString("InspType"));
                    questionList.add(data);
                }
            } catch (JSONException e) {
               e.printStackTrace();
            }
            // First download: store all rows and record their version.
            if(databaseHelper.getSize()==0)
            {
                for(int i=0;i<questionList.size();i++)
                {
                    databaseHelper.addQuestionItem(questionList.get(i));
                }
                sessionManager.setDBVersion(serverVersion);
            }
            else{

                // serverVersion must be non-null here, since equals is called on it.
                String serverVersion1;
                serverVersion1=serverVersion;
                ArrayList<QuestionData> questionData;
                questionData=databaseHelper.getQuestionItemList();
                String dbVersion=sessionManager.getDBVersion();
                // When the versions match, the stored rows are shown and the downloaded ones are
                // dropped.
                if(serverVersion1.equals(dbVersion))
                {
                    questionList.clear();
                    questionList=questionData;
                    for(int i=0;i<questionData.size();i++)
                    {
                    }

                }
                else{
                    // When the version has changed, the new version is saved, the stored set is
                    // deleted, and the downloaded rows are inserted in their place.
                    sessionManager.setDBVersion(serverVersion1);
                    databaseHelper.deleteQuestionItem();
                    for(int i=0;i<questionList.size();i++)
                    {
                        databaseHelper.addQuestionItem(questionList.get(i));
                    }
                }

            }



            // A new adapter is needed because questionList may now be a different list object.
            questionsAdapter=new QuestionsAdapter(this,questionList);
            questionsListView.setAdapter(questionsAdapter);

        }
    }
}
