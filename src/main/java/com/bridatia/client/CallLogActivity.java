/*
 * Shows recent call history from Net.getEvents and lets the user redial a listed number. Only
 * call_ended and call_failed events in the response's data array are kept. Each one becomes a
 * display line in rows and its number in numbers, at the same index. Tapping a row reads the
 * number at that position, asks for confirmation and hands it to PullerActivity as the
 * redial_number extra.
 */
package com.bridatia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogActivity extends Activity {
    private ListView lv;
    private TextView tvEmpty;
    private ArrayAdapter<String> adapter;
    private final List<String> rows=new ArrayList<>();
    /**
     * Kept index-aligned with rows, so a list position maps straight to the number shown on that
     * line.
     */
    private final List<String> numbers=new ArrayList<>();

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.activity_call_log);
        lv=findViewById(R.id.lvCalls);
        tvEmpty=findViewById(R.id.tvEmpty);
        adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows){
            @Override public View getView(int p, View cv, ViewGroup ps){
                View v=super.getView(p,cv,ps);
                // Forces white text on every row view, whether new or recycled.
                if(v instanceof TextView) ((TextView)v).setTextColor(0xFFFFFFFF);
                return v;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener((a,v,pos,id)->{
            // Guards against a position outside the current numbers list.
            if(pos<0||pos>=numbers.size()) return;
            String num=numbers.get(pos);
            // Rows without a number carry the placeholder label, so they are not offered for
            // redial.
            if(num.isEmpty()||"未知号码".equals(num)) return;
            new AlertDialog.Builder(this).setTitle("重新拨打").setMessage("拨打 "+num+"？")
              .setPositiveButton("拨打",(d,w)->{
                  Intent it=new Intent(this, PullerActivity.class);
                  it.putExtra("redial_number",num);
                  // CLEAR_TOP with SINGLE_TOP brings an existing PullerActivity forward and
                  // delivers the intent to it instead of stacking a new one.
                  it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  startActivity(it); finish();
              }).setNegativeButton("取消",null).show();
        });
        findViewById(R.id.btnBack).setOnClickListener(v->finish());
        // The list and views are only touched inside runOnUiThread, because the result arrives
        // through a callback.
        Net.getEvents((res,err)->runOnUiThread(()->{
            if(err!=null||res==null){ Toast.makeText(this,"读取失败",Toast.LENGTH_SHORT).show(); return; }
            // A response without a data array leaves the previous list and empty-state view
            // unchanged.
            JSONArray arr=res.optJSONArray("data"); if(arr==null) return;
            rows.clear(); numbers.clear();
            for(int i=0;i<arr.length();i++){
                JSONObject e=arr.optJSONObject(i); if(e==null) continue;
                // Accepts either event or type as the key, just as the timestamp falls back from
                // ts to recvAt.
                String ev=e.optString("event", e.optString("type",""));
                if(!"call_ended".equals(ev) && !"call_failed".equals(ev)) continue;
                JSONObject d=e.optJSONObject("data");
                String num=d==null? "" : d.optString("number","");
                if(num.isEmpty()) num="未知号码";
                String st="call_ended".equals(ev)?"已接通":"未接通";
                int sec=d==null?0:d.optInt("durationSec",0);
                long ts=e.optLong("ts", e.optLong("recvAt",0));
                // For example, a connected call of 45 seconds ends with the connected label and
                // "45秒"; a duration of 0 drops that last part.
                String line=formatTime(ts)+"   "+num+"   "+st+(sec>0?"   "+sec+"秒":"");
                // Inserting at index 0 reverses the response order: events A, B, C are shown as C,
                // B, A.
                rows.add(0,line); numbers.add(0,num);
            }
            adapter.notifyDataSetChanged();
            tvEmpty.setVisibility(rows.isEmpty()?View.VISIBLE:View.GONE);
        }));
    }

    private String formatTime(long ms){
        // A zero or negative time, used when neither ts nor recvAt was present, gives an empty
        // time column.
        if(ms<=0) return "";
        try{ return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(ms)); }
        catch(Exception e){ return ""; }
    }
}
