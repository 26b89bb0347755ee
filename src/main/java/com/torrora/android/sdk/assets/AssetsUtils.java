package com.torrora.android.sdk.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetsUtils
{
  // Reads at most the first 200 lines of an asset file, joined with line breaks
  public static String readAsset(Context context, String fileName)
  {
    StringBuffer buffer = new StringBuffer();
    AssetManager assets = context.getAssets();
    try (InputStream stream = assets.open(fileName))
    {
      // The charset probe consumes and closes its own stream, so the file is opened a second time
      // for reading, and that stream is closed when the try ends. If the probe returns "", the
      // InputStreamReader constructor throws UnsupportedEncodingException, an IOException, and an
      // empty string is returned.
      String charset = detectCharset(assets.open(fileName));
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
      String line = reader.readLine();
      int lineCount = 0;
      do
      {
        if (line == null) {
          break;
        }
        // Joins lines without a trailing break. For lines "a","b" the output is "a\nb". An empty
        // file yields "".
        if (++lineCount >= 2) {
          buffer.append("\n");
        }
        buffer.append(line);
        line = reader.readLine();
      } while (lineCount != 200);
    }
    catch (IOException e)
    {
      // An IOException partway through keeps whatever lines were already appended.
      Log.w("GetAssetsUtils", "ioException not config " + e.getMessage());
    }
    return buffer.toString();
  }
  
  // Guesses the charset from the byte order mark in the first two bytes, defaulting to GBK
  public static String detectCharset(InputStream stream)
  {
    try
    {
      BufferedInputStream bufferedStream = new BufferedInputStream(stream);
      // Combines the first two bytes into one value. For example, EF BB gives 0xEF<<8 + 0xBB =
      // 61371. A file shorter than two bytes makes read() return -1, so the value is negative and
      // GBK is chosen.
      int mark = (bufferedStream.read() << 8) + bufferedStream.read();
      String charset;
      if (mark == 61371) {
        charset = "UTF-8";
      } else if (mark == 65279) {
        charset = "UTF-16BE";
      } else if (mark == 65534) {
        charset = "Unicode";
      } else {
        charset = "GBK";
      }
      stream.close();
      return charset;
    }
    catch (IOException e)
    {
      Log.e("GetAssetsUtils", e.getMessage());
      return "";
    }
  }
}
