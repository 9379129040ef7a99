/*
 * Builds a tab page where a trader writes or edits one Q&A post: a seven-row RecyclerView shows a
 * category picker, a question, an answer and a button row for posting, editing or deleting. The
 * fragment turns row taps into actions. Row 1 opens a picker activity for a category, rows 3 and 5
 * open a text dialog, and the options menu opens a picker of the trader's earlier posts. Picker
 * results come back through onActivityResult, which loads the chosen object in the background and
 * hands it to the adapter on the UI thread. The adapter holds the form state, checks it, and saves
 * or soft-deletes the record in Parse.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TraderPostQAFragment extends Fragment {
    /**
     * Created in onCreateView and read by every later callback, so the menu, dialog and result
     * handlers assume the view has already been created.
     */
    private TraderPostQARecyclerAdapter postQAAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private MenuItem menuItem;

    /**
     * Result of the last network check; it is refreshed on every row tap.
     */
    private boolean isConnected = true;

    /**
     * Request codes that onActivityResult uses to tell a category pick apart from a past-post
     * pick.
     */
    private static final int REQUESTCODE_CATEGORY = 1040;
    private static final int REQUESTCODE_PAST = 1041;
    /**
     * View-type codes returned by the adapter's getItemViewType and switched on in
     * onCreateViewHolder; the nested adapter reads these private constants directly.
     */
    private static final int ITEM = 1;
    private static final int HEADER = 0;
    private static final int INPUTITEM = 2;
    private static final int BUTTONITEM = 3;
    private static final int EMPTY = 4;
    private static final int OFFLINE = 5;

    public TraderPostQAFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true); //これでオプションメニュー使用
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trader_post_coupon, container, false);

        // RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if(itemDecoration != null){
            itemDecoration = null;
        }
        itemDecoration = new DividerItemDecoration(getActivity());
        recyclerView.addItemDecoration(itemDecoration);

        // Passes true as the adapter's connected flag, so the adapter starts in the online
        // seven-row layout whatever the fragment's own check says.
        postQAAdapter = new TraderPostQARecyclerAdapter(getActivity(), recyclerView, true);
        recyclerView.setAdapter(postQAAdapter);
        recyclerView.setItemViewCacheSize(0);

        // Itemをどの触り方で実装するのか
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every tap first runs the network check, which also shows a toast when offline,
                // and stops here if the check fails.
                if(!isConnected()){
                    return;
                }

                if(view.getTag().equals("input") || view.getTag().equals("valueinput")){

                }else if(view.getTag().equals("valuedetail")){

                }

                // Positions follow the adapter's fixed row order: 1 is the category value row, 3
                // the question input and 5 the answer input. Taps on the headers at 0, 2 and 4 and
                // on the button row at 6 do nothing here; the button row wires its own listeners
                // in onBindViewHolder.
                if(position == 1){
                    onCategorySelectionClicked();
                }if(position == 3){
                    onInputViewClicked(position);
                }if(position == 5){
                    onInputViewClicked(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));



        return view;
    }

    //toolbar内アイテムメニュー表示
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A single text item is added, and it is shown on the toolbar at all times.
        menuItem = menu.add(Menu.NONE, Menu.NONE, 100, "過去記事");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    //オプションメニューアイテムのクリックリスナー
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Whatever item is selected, this loads the trader's earlier posts and opens the picker;
        // the call returns at once and the picker opens later from the background callback.
        editClicked();

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //カテゴリー選択画面から戻ってきたとき
        if (requestCode == REQUESTCODE_CATEGORY && resultCode == Activity.RESULT_OK) {
            // With RESULT_OK the picker is expected to return an intent carrying the chosen id,
            // and the Category object is fetched by that id.
            String selectedObjectId = data.getStringExtra("selectedObjectId");

            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
            // onSuccess runs only when the fetch succeeds, and Task.UI_THREAD_EXECUTOR runs it on
            // the main thread, which the adapter refresh needs.
            query.getInBackground(selectedObjectId).onSuccess(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    ParseObject category = task.getResult();

                    postQAAdapter.setCategory(category);

                    //recycler更新
                    postQAAdapter.notifyDataSetChanged();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        if (requestCode == REQUESTCODE_PAST && resultCode == Activity.RESULT_OK) {
            String selectedObjectId = data.getStringExtra("selectedObjectId");

            // The include calls make the fetch also load the linked trader and category objects,
            // so applyQuestionAnswerToFields can read the category's name without another query.
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("QuestionAnswer");
            query.include("trader");
            query.include("category");
            query.getInBackground(selectedObjectId).continueWith(new Continuation<ParseObject, Void>() {
                @Override
                public Void then(Task<ParseObject> task) throws Exception {
                    // continueWith runs on failure as well, so a failed fetch is dropped here and
                    // the form is left as it was.
                    if(task.isFaulted()){
                        return null;
                    }

                    ParseObject questionAnswer = task.getResult();

                    // clear sets the adapter's questionAnswer to null, so it must run before
                    // setQuestionAnswer; in the other order the loaded post would be wiped at
                    // once.
                    postQAAdapter.clear(true);

                    postQAAdapter.setQuestionAnswer(questionAnswer);

                    // Copies the question, answer and category from the loaded post into the form
                    // state that the rows are bound from.
                    postQAAdapter.applyQuestionAnswerToFields();

                    //recycler更新
                    postQAAdapter.notifyDataSetChanged();

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Shows a dialog with a text field of one to five lines, prefilled from the adapter for row 3
     * (question) or row 5 (answer). OK writes the text back and rebinds the rows, and cancel drops
     * it. For any other position the field starts empty and OK changes nothing.
     */
    private void inputAlert(final int position){
        final EditText edit = new EditText(getContext());
        edit.setMinLines(1);
        edit.setMaxLines(5);

        if(position == 3){
            edit.setText(postQAAdapter.getQuestion());
        }if(position == 5){
            edit.setText(postQAAdapter.getAnswer());
        }

        // アラート表示
        new AlertDialog.Builder(getContext())
                .setMessage("入力してください")
                .setView(edit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // notifyDataSetChanged rebinds the rows so the input row shows the new
                        // text.
                        if(position == 3){
                            postQAAdapter.setQuestion(edit.getText().toString());
                            postQAAdapter.notifyDataSetChanged();
                        }if(position == 5){
                            postQAAdapter.setAnswer(edit.getText().toString());
                            postQAAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    private void onInputViewClicked(int position) {
        inputAlert(position);
    }


    /**
     * Nothing opens when the adapter has no categories. Otherwise their object ids go to
     * SelectOneActivity, and the current category's id is added only when one is set.
     */
    private void onCategorySelectionClicked() {
        List<ParseObject> categories = postQAAdapter.getCategories();
        if (categories.isEmpty()) {
            return;
        }
        ArrayList<String> objectIdList = new ArrayList<String>();
        for (ParseObject eachCategory : categories) {
            objectIdList.add(eachCategory.getObjectId());
        }

        ParseObject category = postQAAdapter.getCategory();

        // 選択画面へ遷移
        Intent intent = new Intent(getActivity(), SelectOneActivity.class);
        intent.putExtra("className", "Category");
        intent.putStringArrayListExtra("objectIdList", objectIdList);
        if (category != null) {
            intent.putExtra("selectedObjectId", category.getObjectId());
        }
        intent.putExtra("title", "カテゴリーを選択");
        // The picked id comes back through onActivityResult under REQUESTCODE_CATEGORY.
        startActivityForResult(intent, REQUESTCODE_CATEGORY);
    }

    /**
     * Lists the current trader's Q&A posts whose category has a code in
     * Utility.traderPostQandACodes, skips posts marked deleted, keeps only those with validation
     * true, and then opens the picker with their ids. A post removed through deleteButtonClicked
     * has deleted set to true, so it no longer appears here.
     */
    public void editClicked(){
        ParseQuery<ParseObject> pastQuery = new ParseQuery<ParseObject>("QuestionAnswer");
        ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
        categoryQuery.whereContainedIn("code", Utility.traderPostQandACodes);
        pastQuery.whereMatchesQuery("category", categoryQuery);
        pastQuery.whereEqualTo("trader", postQAAdapter.getTrader());

        pastQuery.whereEqualTo("deleted", false);
        pastQuery.whereEqualTo("validation", true);
        pastQuery.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                // The list may arrive after the user has left the screen.
                if(!isAdded()){
                    return null;
                }
                // For example, three matching posts give a list of three ids; zero matches still
                // opens the picker, with an empty list.
                List<ParseObject> results = task.getResult();
                ArrayList<String> objectIdList = new ArrayList<String>();
                for(ParseObject eachResult : results){
                    objectIdList.add(eachResult.getObjectId());
                }

                Intent intent = new Intent(getActivity(), SelectOneActivity.class);
                intent.putExtra("className", "QuestionAnswer");
                intent.putStringArrayListExtra("objectIdList", objectIdList);
                // The post now loaded in the form, if there is one, is sent as the current
                // selection.
                ParseObject questionAnswer = postQAAdapter.getQuestionAnswer();
                if(questionAnswer != null){
                    intent.putExtra("selectedObjectId", questionAnswer.getObjectId());
                }
                intent.putExtra("title", "住まいづくりQ&A編集");
                startActivityForResult(intent, REQUESTCODE_PAST);


                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // 接続確認、未接続ならトースト表示
    private boolean isConnected(){
        // Stores the result in the field as well as returning it; the toast appears on each failed
        // check.
        isConnected = Utility.isConnected(getActivity());
        if(!isConnected){
            Toast.makeText(getActivity(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    /**
     * Holds the form's values and the row views it last bound, and does the validation and saving.
     * The category, trader, setCategory and clear members come from TraderPostBaseRecyclerAdapter,
     * which is built here with the Q&A category codes.
     */
    private static class TraderPostQARecyclerAdapter extends TraderPostBaseRecyclerAdapter{

        //adapterのthisを外から参照するとき
        private TraderPostQARecyclerAdapter postQAAdapter = this;

        /**
         * Used to set and reset the error colors during validation.
         */
        private Context context;
        private ViewGroup parseParent;

        /**
         * Set at construction; when it is false the list shows one offline row and binds nothing.
         */
        private boolean isConnected = true;

        // viewHolder
        private  static class HeaderViewHolder extends RecyclerView.ViewHolder{
            /**
             * Each of the six holder classes keeps only the root view; the separate types let
             * onBindViewHolder cast each row by its type.
             */
            public View itemView;
            public HeaderViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class ItemViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public ItemViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class InputViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public InputViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class ButtonViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public ButtonViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class EmptyViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public EmptyViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        private static class OfflineViewHolder extends RecyclerView.ViewHolder{
            public View itemView;
            public OfflineViewHolder(View view) {
                super(view);
                itemView = view;
            }
        }

        // 項目追加
        private List<String> menus = new ArrayList<>();

        // 編集項目
        private TextView textViewCategory;
        /**
         * The category, question and answer row views from the last bind; they stay null until
         * bound, and validation uses them to color those rows.
         */
        private TextView textViewQuestion;
        private TextView textViewAnswer;

        /**
         * Text shown in rows 1, 3 and 5. Starting as empty strings lets the isEmpty checks in
         * validation work before any input.
         */
        private String messageCategory = "";
        private String messageQuestion = "";
        private String messageAnswer = "";

        //past
        private ParseObject questionAnswer = null;

        /**
         * menus gets seven labels, one per row: header texts at 0, 2 and 4 and empty strings for
         * the others, so getItemCount returns 7 when connected.
         */
        public TraderPostQARecyclerAdapter(Context context, ViewGroup parseParent, boolean isConnected){
            super(Utility.traderPostQandACodes);

            // 必須項目
            this.context = context;
            this.parseParent = parseParent;
            this.isConnected = isConnected;

            // 項目追加
            menus.addAll(Arrays.asList("カテゴリー", "", "ご質問内容", "", "ご質問のアンサー", "", ""));
        }

        /**
         * questionAnswer is null for a new post. When it is set, posting updates that record and
         * row 6 shows the edit and delete buttons.
         */
        public ParseObject getQuestionAnswer() {
            return questionAnswer;
        }

        public void setQuestionAnswer(ParseObject questionAnswer) {
            this.questionAnswer = questionAnswer;
        }

        public String getQuestion() {
            return messageQuestion;
        }

        public void setQuestion(String question) {
            this.messageQuestion = question;
        }

        public String getAnswer() {
            return messageAnswer;
        }

        public void setAnswer(String answer) {
            this.messageAnswer = answer;
        }

        /**
         * Also refreshes the displayed name from the category, so the category passed in must be
         * non-null.
         */
        @Override
        public void setCategory(ParseObject category) {
            super.setCategory(category);
            updateCategoryString();
        }

        private void updateCategoryString(){
            messageCategory = category.getString("name");
        }

        @Override
        public boolean validation() {
            boolean isValid = true;

            resetError();
            if(category == null){
                isValid = false;
                if(textViewCategory != null){
                    setErrorColor(context, textViewCategory);
                }
            }
            if(messageQuestion.isEmpty()){
                isValid = false;
                if(textViewQuestion != null){
                    setErrorColor(context, textViewQuestion);
                }
            }
            if(messageAnswer.isEmpty()){
                isValid = false;
                if(textViewAnswer != null){
                    setErrorColor(context, textViewAnswer);
                }
            }

            return isValid;
        }

        /**
         * Only rows that have been bound have a view to reset.
         */
        private void resetError(){
            if(textViewCategory != null){
                resetErrorColor(context, textViewCategory);
            }
            if(textViewQuestion != null){
                resetErrorColor(context, textViewQuestion);
            }
            if(textViewAnswer != null){
                resetErrorColor(context, textViewAnswer);
            }
        }

        // ボタンクリック
        public void postButtonClicked(){
            // If the check fails, the rows are rebound to show the error colors and nothing is
            // saved.
            boolean isValid = validation();
            if(!isValid){
                notifyDataSetChanged();
                return;
            }

            // The current user gets read and write access through ParseACL(user), the
            // Administrator role gets read and write, and everyone gets read.
            ParseUser user = ParseUser.getCurrentUser();
            final ParseACL userACL = new ParseACL(user);
            userACL.setRoleReadAccess("Administrator", true);
            userACL.setRoleWriteAccess("Administrator", true);
            userACL.setPublicReadAccess(true);

            ParseObject postQuestionAnswer;
            // Reusing the loaded post makes this an update of that record; otherwise a new
            // QuestionAnswer object is created.
            if(questionAnswer != null){
                postQuestionAnswer = questionAnswer;
            }else{
                postQuestionAnswer = new ParseObject("QuestionAnswer");
            }
            postQuestionAnswer.put("question", messageQuestion);
            postQuestionAnswer.put("answer", messageAnswer);

            postQuestionAnswer.put("category", category);
            postQuestionAnswer.put("trader", trader);
            // deleted false and validation true are the values editClicked filters on, so a saved
            // post is listed in the past-post picker.
            postQuestionAnswer.put("deleted", false);
            postQuestionAnswer.put("validation", true);

            postQuestionAnswer.setACL(userACL);
            // The save runs in the background and its result is not awaited; the form is not
            // cleared here.
            postQuestionAnswer.saveInBackground();
        }

        /**
         * Marks the loaded post as deleted instead of removing it. questionAnswer must be set,
         * which holds whenever row 6 offers this button.
         */
        public void deleteButtonClicked(){

            //past
            questionAnswer.put("deleted", true);

            questionAnswer.saveInBackground().onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // Clears the form, refreshes it through the base class's update and redraws it.
                    clear(false);
                    update();
                    notifyDataSetChanged();

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public void clear(boolean isSetSameAddress){
            // Drops the loaded post so the form returns to new-post mode, then lets the base class
            // clear its own state with the same flag. The fragment passes true and
            // deleteButtonClicked passes false.
            questionAnswer = null;

            messageCategory = "";
            messageQuestion = "";
            messageAnswer = "";
            super.clear(isSetSameAddress);
        }

        private void applyQuestionAnswerToFields(){
            // Needs questionAnswer to be set with its category included. The category pointer is
            // also copied into the base class's category field, so validation and saving use it.
            messageCategory = questionAnswer.getParseObject("category").getString("name");
            messageQuestion= questionAnswer.getString("question");
            messageAnswer = questionAnswer.getString("answer");

            category = questionAnswer.getParseObject("category");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;

            if(viewType == EMPTY){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_empty_item, viewGroup, false);
                view.setTag("empty");

                return new EmptyViewHolder(view);
            }

            if(viewType == OFFLINE){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_offline_item, viewGroup, false);
                view.setTag("offline");

                return new OfflineViewHolder(view);
            }

            if(viewType == HEADER){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_header_item, viewGroup, false);
                view.setTag("header");

                return new HeaderViewHolder(view);
            }
            if(viewType == INPUTITEM){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_input_item, viewGroup, false);
                view.setTag("input");

                return new InputViewHolder(view);
            }
            if(viewType == BUTTONITEM){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_button_post_item, viewGroup, false);
                view.setTag("button");

                return new ButtonViewHolder(view);
            }
            if(viewType == ITEM){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_value_item, viewGroup, false);
                view.setTag("valueitem");

                return new ItemViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // When offline, the single OFFLINE row is left as it was inflated.
            if(!isConnected){
                return;
            }

            // Positions and casts must agree with getItemViewType: 0, 2 and 4 are headers, 1 is
            // the category value, 3 and 5 are inputs, and 6 is the button row.
            if(position == 0 || position == 2 || position == 4){
                HeaderViewHolder holder = (HeaderViewHolder)viewHolder;
                TextView headerTitle = holder.itemView.findViewById(R.id.item_text);
                headerTitle.setText(menus.get(position));
            }if(position == 1){
                ItemViewHolder holder = (ItemViewHolder)viewHolder;
                TextView valueText = holder.itemView.findViewById(R.id.value);
                valueText.setText(messageCategory);
                valueText.setHint("選択してください");

                // Kept so validation can color this row.
                textViewCategory = valueText;
            }if(position == 3){
                InputViewHolder holder = (InputViewHolder)viewHolder;
                TextView text = holder.itemView.findViewById(R.id.text);
                text.setText(messageQuestion);

                textViewQuestion = text;
            }if(position == 5){
                InputViewHolder holder = (InputViewHolder)viewHolder;
                TextView text = holder.itemView.findViewById(R.id.text);
                text.setText(messageAnswer);

                textViewAnswer = text;
            }if(position == 6){
                ButtonViewHolder holder = (ButtonViewHolder)viewHolder;
                Button postButton = holder.itemView.findViewById(R.id.postButton);
                LinearLayout edit = holder.itemView.findViewById(R.id.edit);
                // With no loaded post only the post button shows; with one, the edit layout shows
                // instead. INVISIBLE keeps the hidden part's space. The post button and the edit
                // button both call postButtonClicked.
                if(questionAnswer == null){
                    postButton.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.INVISIBLE);

                    postButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // postQAAdapter stands for the adapter, because this inside the
                            // listener refers to the click listener.
                            postQAAdapter.postButtonClicked();
                        }
                    });
                }else{
                    postButton.setVisibility(View.INVISIBLE);
                    edit.setVisibility(View.VISIBLE);

                    Button editButton = holder.itemView.findViewById(R.id.editButton);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postQAAdapter.postButtonClicked();
                        }
                    });
                    Button deleteButton = holder.itemView.findViewById(R.id.deleteButton);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            postQAAdapter.deleteButtonClicked();
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            if(!isConnected){
                //一行目以外は作らない
                return 1;
            }

            // With the seven labels added in the constructor, this returns 7.
            return menus.size();
        }

        @Override
        public int getItemViewType(int position) {
            // When offline every position is OFFLINE, which matches the single row that
            // getItemCount reports.
            if(!isConnected){
                return OFFLINE;
            }

            if(position == 0 || position == 2){
                return HEADER;
            }if(position == 4){
                return HEADER;
            }if(position == 1){
                return ITEM;
            }if(position == 3){
                return INPUTITEM;
            }if(position == 5){
                return INPUTITEM;
            }if(position == 6){
                return BUTTONITEM;
            }else {
                // Positions past 6 fall through to ITEM; with seven rows they are not reached.
                return ITEM;
            }
        }
    }
}
