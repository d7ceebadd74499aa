package kr.allerix.alight;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 앱의 시작 화면. 브리지가 만들어지기 전에 Alight 플러그인을 등록한다.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlightPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
