/*
 * Shows text for a ShowCommand intent, both when the activity is created and when a new intent
 * reaches a running instance. Both paths store the "command" and "content" extras in the shared
 * fields. They display content, or a wait message naming the command when content is null or
 * empty.
 */
package com.melrolia.CDA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

public class CommandContent extends Activity{
	String cmd=null;
	String content=null;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    TextView tContent = (TextView)findViewById(R.id.content);
    Intent it = getIntent();
    if (it.getAction().compareTo("com.melrolia.CDA.ShowCommand") == 0){
      cmd = it.getStringExtra("command");
      content = it.getStringExtra("content");
      // TextUtils.isEmpty treats null and "" alike; for example, a command "sync" with no content
      // shows Process CDA command "sync" data. Please wait.
      if (true == TextUtils.isEmpty(content))
        tContent.setText("Process CDA command \"" + cmd + "\" data. Please wait.");
      else
        tContent.setText(content);
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
  	super.onNewIntent(intent);
  	TextView tContent = (TextView)findViewById(R.id.content);
  	String action = intent.getAction();
  	Log.v("CDA", "receive Intent : "+action);
  	// Any other action leaves both the stored fields and the displayed text unchanged.
  	if (action.compareTo("com.melrolia.CDA.ShowCommand") == 0){
      cmd = intent.getStringExtra("command");
      content = intent.getStringExtra("content");
      Log.v("CDA", "receive content : "+content);
      if (true == TextUtils.isEmpty(content))
        tContent.setText("Process CDA command \"" + cmd + "\" data. Please wait.");
      else
        tContent.setText(content);
    }
  }
}
