/*
 * Loads a whole WAV stream into memory and reads the channel count, sample rate, bit depth and PCM
 * bytes from fixed header offsets. The constructor parses once, getPcmData then returns the stored
 * bytes, and bytesToShorts turns 16-bit little-endian PCM into samples.
 */
package media.player;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavReader{

    private byte[] pcmData;
    private int bitsPerSample;
    private int sampleRateHz;
    private int channels;

    public WavReader(InputStream inputStream){
        if (inputStream == null)return;
        parseHeader(inputStream);
    }

    private void parseHeader(InputStream inputStream){
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads 4096 bytes at a time until end of stream, so the full file is buffered before
            // any field is parsed.
            for (int n; (n = inputStream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
            byte[] wav = bytes.toByteArray();
            ByteBuffer buffer = ByteBuffer.wrap(wav);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //wav信息
            int dataLen;
            //获得通道数
            buffer.position(22);
            channels = buffer.getShort();
            //获取采样率
            sampleRateHz = buffer.getInt();
            //获取位宽
            buffer.position(34);
            bitsPerSample = buffer.getShort();
            //获取pcm数据长度
            buffer.position(40);
            dataLen = buffer.getInt();
            //获取pcm数据
            pcmData = new byte[dataLen];
            buffer.get(pcmData,0,dataLen);
            Log.e("Log",String.format("通道:%d, 采样率:%d, 位宽:%d, pcm数据长度:%d",channels,sampleRateHz,bitsPerSample,dataLen));
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, such as a dataLen reaching past the end of the buffer, leaves an empty
            // PCM array.
            pcmData = new byte[0];
        }
    }


    public static short[] bytesToShorts(byte[] wav) {
        int cutLength;
        // An odd trailing byte is dropped: 5 bytes give cutLength 4 and two samples.
        if (wav.length%2 == 0){
            cutLength = wav.length;
        }else{
            cutLength = wav.length/2*2;
        }
        short[] dst = new short[cutLength/2];
        for (int i = 0; i < cutLength; i += 2) {
            // Masking with 0xff stops sign extension, so bytes 0x34 then 0x12 combine to 0x1234
            // and byte 0x80 counts as 128, not -128.
            int b1 = wav[i] & 0xff;
            int b2 = wav[i + 1] & 0xff;
            dst[i/2] = (short) ((b2 << 8) | b1);
        }
        return dst;
    }

    public byte[] getPcmData(){
        Log.e("Log","获得数据长度:"+pcmData.length);
        return pcmData;
    }
}
