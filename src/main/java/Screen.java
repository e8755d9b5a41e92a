/*
 * Declares the calls a game screen takes: show, state get and set, setup, sizing, painting,
 * options, keys, stop.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
   void show();

   int getState();

   void setState(int state);

   void init(int screen, int i);

   void setScreenSize(int width, int height);

   void paint(Graphics graphics);

   int getOption(int option);

   void onKeyEvent(int key, int i);

   void stop();
}
