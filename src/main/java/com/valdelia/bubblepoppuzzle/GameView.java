/*
 * Runs a tap-to-pop bubble puzzle on a ten-by-ten grid drawn by a custom View. A touch finds the
 * bubble under the finger and flood-fills its same-coloured neighbours; the group is removed and
 * scored when it has two or more bubbles. The remaining bubbles then fall, and in mode 0 whole
 * columns slide right into emptied ones, through runnables posted on one Handler at growing
 * delays; the shared counters time, slideCount and shiftCount drive this, and the stopTouch flag
 * locks input until the last frame. Mode 1 refills every removed cell with new bubbles dropped
 * from above and ends when its scoring taps, starting at 50, run out; mode 0 ends when no two live
 * neighbours share a colour. Each finished move appends a board snapshot and its score for undo, a
 * background thread counts the score display up through Handler messages, and the best score per
 * mode is kept in shared preferences.
 */
package com.valdelia.bubblepoppuzzle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class GameView extends View {
    
    /**
     * Decodes the five bubble bitmaps and loads the four pop sounds before calculateSizes, which
     * scales those bitmaps, and before initView; the activity must be a MainActivity because it is
     * cast to one.
     */
    public GameView(Context context, Activity activity, int gameWidth, int gameHeight)
    {
        super(context);

        this.activity = (MainActivity) activity;

        this.gameWidth = gameWidth;
        this.gameHeight = gameHeight;

        greenImage = BitmapFactory.decodeResource(getResources(), R.drawable.green);
        orangeImage = BitmapFactory.decodeResource(getResources(), R.drawable.orange);
        pinkImage = BitmapFactory.decodeResource(getResources(), R.drawable.pink);
        blueImage = BitmapFactory.decodeResource(getResources(), R.drawable.blue);
        brownImage = BitmapFactory.decodeResource(getResources(), R.drawable.brown);
        
        // With a pool of one stream, a new pop sound replaces any still playing; analyzeBubbles
        // picks one of the four loaded ids by group size.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        bubble2 = soundPool.load(activity, R.raw.bubble2, 1);
        bubble3 = soundPool.load(activity, R.raw.bubble3, 1);
        bubble4 = soundPool.load(activity, R.raw.bubble4, 1);
        bubble5 = soundPool.load(activity, R.raw.bubble5, 1);

        calculateSizes();
        initView();
    }

    public void calculateSizes()
    {
        // Ten columns share the width, and an odd quotient is made even. Every fall is then a
        // whole number of diameters and a multiple of the 2-pixel slide step, so bubbles stop
        // exactly on grid rows, which the exact-equality neighbour lookups rely on. E.g. width
        // 1090 gives 109, trimmed to 108.
        bubbleDiameter = gameWidth / columnBallCount;
        if(bubbleDiameter % 2 == 1) // Odd number
            bubbleDiameter--;
        
        // Height left above the ten rows; the grid is pinned so its lower edge meets gameHeight.
        // E.g. height 1500 with diameter 108 leaves 420, more than two diameters (216), so the
        // points text is shown in that band.
        extraSpace = gameHeight - (rowBallCount * bubbleDiameter);
        
        if(extraSpace > (bubbleDiameter * 2))
            scoreEnabled = true;

        slideDistance = 2;
        // The collision probes look one pixel past a bubble's edge, so a falling bubble stops as
        // soon as its gap to the bubble below, or to the floor, is zero.
        checkDistance = slideDistance - 1;

        // Frame spacing in milliseconds for postDelayed; smaller bubbles get a longer spacing,
        // e.g. diameter 108 gives 1 ms and 50 gives 3 ms.
        if(bubbleDiameter < 40)
            delay = 4;
        else if(bubbleDiameter < 60)
            delay = 3;
        else if(bubbleDiameter < 100)
            delay = 2;
        else
            delay = 1;
        
        // Replaces each bitmap with a square one diameter wide; bubbles created later draw these
        // scaled images.
        greenImage = Bitmap.createScaledBitmap(greenImage, bubbleDiameter, bubbleDiameter , true);
        orangeImage = Bitmap.createScaledBitmap(orangeImage, bubbleDiameter, bubbleDiameter , true);
        pinkImage = Bitmap.createScaledBitmap(pinkImage, bubbleDiameter, bubbleDiameter , true);
        blueImage = Bitmap.createScaledBitmap(blueImage, bubbleDiameter, bubbleDiameter , true);
        brownImage = Bitmap.createScaledBitmap(brownImage, bubbleDiameter, bubbleDiameter , true);

        // One paint serves both the bubble bitmaps and the score text; the text size is two thirds
        // of the diameter, e.g. 72 for 108.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize((bubbleDiameter * 2)/3);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }
    
    /**
     * Empties the board, the undo snapshots and the per-move scores first, because createBubbles
     * only fills an empty list; score and tap counters are reset separately by clearValues.
     */
    public void createNewGame()
    {
        bubbles.clear();
        gameStates.clear();
        levelScores.clear();
        createBubbles();
        invalidate();
    }

    /**
     * Resets score and taps to their starting values and refreshes whichever text views are
     * attached; each is null-checked because the constructor never sets them. The stored best
     * score for the current mode is reloaded only when highestScoreText is set.
     */
    public void clearValues()
    {
        totalScore = 0;
        tapCount = 50;
        if(gameModeText != null)
        {
            if(activity.gameMode == 0)
                gameModeText.setText(getResources().getString(R.string.classic));
            else
                gameModeText.setText(getResources().getString(R.string.count) + ": " + tapCount);
        }
        if(scoreText != null)
            scoreText.setText(getResources().getString(R.string.score) + ": " + totalScore);
        if(highestScoreText != null)
        {
            if(activity.gameMode == 0)
                highestScore = 	getHighestScoreClassic();
            else
                highestScore = 	getHighestScoreTapCount();

            highestScoreText.setText(activity.getResources().getString(R.string.highest) + ": " + highestScore);
        }
    }

    public void initView()
    {
        // Only ACTION_DOWN starts a move. stopTouch stays set until the last animation frame, or
        // is cleared at once when nothing poppable was hit, so touches during an animation are
        // refused by returning false.
        this.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if(stopTouch)
                        return false;
                    else
                        stopTouch = true;

                    // Must run before the hit test: it clears hitBubble, the marks of the last
                    // flood fill, the frame time and the per-column deletion counts that
                    // analyzeBubbles fills.
                    clearBubbleTags();
                    // The order is fixed: tagging sets sameColorCount, analyzeBubbles deletes and
                    // scores based on it, and rearrangeBubbles schedules frames only when at least
                    // two bubbles were removed, otherwise it unlocks touch.
                    if(calculateBubbleHit(event.getX(), event.getY()))
                    {
                        tagSameColorBubbles(hitBubble);
                        analyzeBubbles();
                        rearrangeBubbles();
                    }
                    else
                    {
                        stopTouch = false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds the board only when the list is empty. Row r, column c sits at x = c·d and y = r·d +
     * extraSpace, so the grid fills the bottom of the view; colour indexes 0 to 4 map to the five
     * images, with 4 taking the final else.
     */
    public void createBubbles()
    {
        if(bubbles.size() <= 0)
        {
            Bubble bubble;
            int color;
            Bitmap image;
            for(int r=0; r<rowBallCount; r++)
            {
                for(int c=0; c<columnBallCount; c++)
                {
                    color = random.nextInt(ballTypeCount);
                    if(color == 0)
                        image = greenImage;
                    else if(color == 1)
                        image = orangeImage;
                    else if(color == 2)
                        image = pinkImage;
                    else if(color == 3)
                        image = blueImage;
                    else
                        image = brownImage;
                    
                    bubble = new Bubble(c, bubbleDiameter * c, bubbleDiameter * r + extraSpace , color, image);
                    bubbles.add(bubble);
                }
            }
            // Saves the untouched board as gameStates entry 0, which undo never removes because it
            // only steps back while more than one snapshot exists.
            ArrayList<Bubble> state = new ArrayList<Bubble>();
            Bubble newBubble;
            for(int i=0; i<bubbles.size(); i++)
            {
                newBubble = new Bubble(bubbles.get(i));
                state.add(newBubble);
            }
            gameStates.add(state);
        }
    }

    public void clearBubbleTags()
    {
        Bubble bubble;
        for(int i=0; i<bubbles.size(); i++)
        {
            bubble = bubbles.get(i);
            bubble.check = 0; // not checked
        }
        sameColorCount = 0;
        time = 0;
        firstEmptyColumn = -1;
        shiftIndex = columnBallCount - 1;
        hitBubble = null;
        // A fresh zeroed array on every touch means a touch that pops nothing spawns no refill
        // bubbles in mode 1.
        columnDeletedCount = new int[columnBallCount];
    }

    /**
     * Returns the first live bubble in list order whose square strictly contains the point; a
     * touch exactly on the edge between two bubbles hits neither.
     */
    public boolean calculateBubbleHit(float x, float y)
    {
        Bubble bubble;
        for(int i=0; i<bubbles.size(); i++)
        {
            bubble = bubbles.get(i);
            if(!bubble.deleted)
                if(bubble.x < x && (bubble.x + bubbleDiameter) > x)
                    if(bubble.y < y && (bubble.y + bubbleDiameter) > y)
                    {
                        hitBubble = bubble;
                        hitColor = hitBubble.color;
                        return true;
                    }
        }
        return false;
    }
    /**
     * Recursive flood fill over live four-way neighbours. A check of 0 means unvisited, 1 visited
     * with another colour and 2 tagged; any non-zero mark stops a revisit, so each bubble is
     * counted at most once. The hit bubble always matches hitColor, so sameColorCount is at least
     * 1 after the call.
     */
    public void tagSameColorBubbles(Bubble bubble)
    {
        if(bubble == null || bubble.deleted || bubble.check > 0)
            return;

        if(bubble.color == hitColor)
        {
            bubble.check = 2; // tagged
            sameColorCount++;

            Bubble left		= getLeftBubble(bubble);
            Bubble right	= getRightBubble(bubble);
            Bubble top		= getAboveBubble(bubble);
            Bubble bottom	= getBelowBubble(bubble);

            tagSameColorBubbles(left);
            tagSameColorBubbles(right);
            tagSameColorBubbles(top);
            tagSameColorBubbles(bottom);
        }
        else
            bubble.check = 1; // checked, different color
    }

    /**
     * Each neighbour lookup scans the whole list for a live bubble exactly one diameter away in
     * the same row or column. Exact float comparison works because resting bubbles sit on exact
     * grid positions; the lookup returns null at the board edge or beside a gap.
     */
    public Bubble getLeftBubble(Bubble bubble)
    {
        float x = bubble.x;
        float y = bubble.y;
        int size = bubbles.size();
        Bubble b;

        for(int i=0; i<size; i++)
        {
            b = bubbles.get(i);
            if(!b.deleted && b.x == (x - bubbleDiameter) && b.y == y)
                return b;
        }
        return null;
    }
    public Bubble getRightBubble(Bubble bubble)
    {
        float x = bubble.x;
        float y = bubble.y;
        Bubble b;
        for(int i=0; i<bubbles.size(); i++)
        {
            b = bubbles.get(i);
            if(!b.deleted)
                if(b.x == (x + bubbleDiameter))
                    if(b.y == y)
                        return b;
        }
        return null;
    }
    public Bubble getAboveBubble(Bubble bubble)
    {
        float x = bubble.x;
        float y = bubble.y;
        Bubble b;
        for(int i=0; i<bubbles.size(); i++)
        {
            b = bubbles.get(i);
            if(!b.deleted)
                if(b.x == x)
                    if(b.y == (y - bubbleDiameter))
                        return b;
        }
        return null;
    }
    public Bubble getBelowBubble(Bubble bubble)
    {
        float x = bubble.x;
        float y = bubble.y;
        Bubble b;
        for(int i=0; i<bubbles.size(); i++)
        {
            b = bubbles.get(i);
            if(!b.deleted)
                if(b.x == x)
                    if(b.y == (y + bubbleDiameter))
                        return b;
        }
        return null;
    }

    /**
     * Only groups of two or more score. The points are added to the total at once and recorded for
     * undo, while a fresh thread animates the displayed number. Tagged bubbles are then flagged as
     * deleted rather than removed from the list, and in mode 1 each one is counted against its
     * column.
     */
    public void analyzeBubbles()
    {
        if(sameColorCount > 1)
        {
            if(sameColorCount == 2)
                soundPool.play(bubble2, 1, 1, 0, 0, 1);
            else if(sameColorCount == 3)
                soundPool.play(bubble3, 1, 1, 0, 0, 1);
            else if(sameColorCount == 4)
                soundPool.play(bubble4, 1, 1, 0, 0, 1);
            else
                soundPool.play(bubble5, 1, 1, 0, 0, 1);
            
            int levelScore = calculatePoint(sameColorCount);
            totalScore += levelScore;
            pointText = "+" + levelScore;
            scoreVisible = true;
            levelScores.add(levelScore);
            scoreThread = new Thread(scoreRunnable);
            scoreThread.start();

            // Mode 1 spends a tap on each scoring move and tests for the end right away, before
            // the board has settled.
            if(activity.gameMode == 1)
            {
                tapCount--;
                gameModeText.setText(getResources().getString(R.string.count) + ": "+ tapCount);
                checkGameFinished();
            }

            Bubble bubble;
            int size = bubbles.size();
            for(int i=0; i<size; i++)
            {
                bubble = bubbles.get(i);
                if(!bubble.deleted)
                    if(bubble.check == 2)
                    {
                        bubble.deleted = true;
                        if(activity.gameMode == 1)
                            columnDeletedCount[bubble.column]++;
                    }
            }
        }
        
        // Refill for mode 1: each column gets as many new random bubbles as it lost, stacked one
        // diameter apart above the grid, so the fall frames drop them into the top cells.
        if(activity.gameMode == 1)
        {
            Bitmap image;
            for(int c=0; c<columnDeletedCount.length; c++)
            {
                for(int i=0; i<columnDeletedCount[c]; i++)
                {
                    int color = random.nextInt(ballTypeCount);
                    if(color == 0)
                        image = greenImage;
                    else if(color == 1)
                        image = orangeImage;
                    else if(color == 2)
                        image = pinkImage;
                    else if(color == 3)
                        image = blueImage;
                    else
                        image = brownImage;
                    // The lowest new bubble (i = n−1) starts three diameters above the grid top,
                    // and each higher one one diameter further up. E.g. d = 108, extraSpace = 420,
                    // n = 2: i = 0 gives −216 + 420 − 216 = −12, and i = 1 gives 96.
                    Bubble bubble = new Bubble(c, bubbleDiameter * c , (columnDeletedCount[c] - i) * (-1) * bubbleDiameter + extraSpace - (extraRows * bubbleDiameter) , color, image);
                    bubbles.add(bubble);
                }
            }
        }
    }

    public void rearrangeBubbles()
    {
        if(sameColorCount >= 2)
        {
            // Posts enough 2-pixel frames for a fall of extraRows + rowBallCount = 12 diameters,
            // the longest possible one: in mode 1 a fully emptied column drops its top new bubble
            // from 12 diameters above its cell. With d = 108 that is 648 frames, posted delay ms
            // apart starting at time 0.
            slideCount = ((extraRows + rowBallCount) * bubbleDiameter)/ slideDistance;
            for(int i=slideCount; i>0; i--)
            {
                handler.postDelayed(moveRunnable, time);
                time += delay;
            }
        }
        else
        {
            stopTouch = false;
        }
    }

    /**
     * One frame: every live bubble with free space below drops by slideDistance. Walking the list
     * backwards handles the lower rows of the row-major grid first, so a bubble resting on one
     * that just moved sees the gap and moves in the same frame, keeping a stack together.
     */
    public void moveAllBubbles()
    {
        Bubble bubble;
        for(int i=bubbles.size()-1; i>=0; i--)
        {
            bubble = bubbles.get(i);
            if(!bubble.deleted)
                if(checkBelowFree(bubble))
                    moveBubbleBelow(bubble, slideDistance);
        }
    }

    /**
     * Shifts every live bubble in the columns left of c one column right, updating both x and
     * column. Columns run from c−1 downward, so a bubble moved into column j+1 is never matched by
     * a later, smaller j; an upward order would move it again at j+1.
     */
    public void moveAllLeftBubbles(int c)
    {
        Bubble bubble;
        for(int j=c-1; j>=0; j--)
            for(int i=bubbles.size()-1; i>=0; i--)
            {
                bubble = bubbles.get(i);
                if(bubble.column == j)
                    if(!bubble.deleted)
                        moveBubbleRight(bubble, bubbleDiameter);
            }
    }


    /**
     * Probes a point one pixel right of the bubble's left edge and one pixel below its bottom; the
     * space is blocked when that point lies past gameHeight or strictly inside any live bubble.
     * The bubble's own square never contains the probe.
     */
    public boolean checkBelowFree(Bubble bubble)
    {
        float x = bubble.x;
        float y = bubble.y;
        float targetPointX = x + checkDistance;
        float targetPointY = y + bubbleDiameter + checkDistance;

        if(targetPointY > gameHeight)
            return false;
        Bubble b;
        for(int i=bubbles.size()-1; i>=0; i--)
        {
            b = bubbles.get(i);
            if(!b.deleted)
            {
                if(targetPointX > b.x && targetPointX < (b.x + bubbleDiameter))
                {
                    if(targetPointY > b.y && targetPointY < (b.y + bubbleDiameter))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The same probe turned sideways: one pixel past the right edge and one pixel below the top,
     * blocked past gameWidth or inside a live bubble.
     */
    public boolean checkRightFree(Bubble bubble)
    {
        float x = bubble.x;
        float y = bubble.y;
        float targetPointX = x + bubbleDiameter + checkDistance;
        float targetPointY = y + checkDistance;

        if(targetPointX > gameWidth)
            return false;

        Bubble b;				
        for(int i=bubbles.size()-1; i>=0; i--)
        {
            b = bubbles.get(i);
            if(!b.deleted)
            {
                if(targetPointX > b.x && targetPointX < (b.x + bubbleDiameter))
                {
                    if(targetPointY > b.y && targetPointY < (b.y + bubbleDiameter))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void moveBubbleBelow(Bubble bubble, int dis)
    {
        bubble.y += dis;
    }

    public void moveBubbleRight(Bubble bubble, int dis)
    {
        bubble.x += dis;
        bubble.column += 1;
    }

    /**
     * Scans from the rightmost column down to 1 and returns the first column with no live bubble
     * at its x, or −1; column 0 is skipped because nothing lies to its left to shift.
     */
    public int findFirstEmptyColumn()
    {
        for(int c = columnBallCount-1; c > 0; c--)
            if(checkColumnFree(c))
                return c;
        return -1;
    }

    /**
     * Runs after the last fall frame, with time reset to 0. Each run shifts once: with columns 8
     * and 9 emptied, the first two runs each find column 9 empty and move everything right, and
     * later runs find only column 1 empty, with nothing left of it to move.
     */
    public void shiftColumns()
    {
        shiftCount = columnBallCount-1;
        // shiftRunnable is posted columnBallCount - 1 times, delay apart.
        for(int c=columnBallCount-1; c>0; c--)
        {
            handler.postDelayed(shiftRunnable, time);
            time += delay;
        }
    }

    /**
     * Tests by exact x position, so it only sees bubbles resting on the grid; the column field is
     * not consulted.
     */
    public boolean checkColumnFree(int c)
    {
        int x = c * bubbleDiameter;
        for(int i=0; i<bubbles.size(); i++)
        {
            Bubble b = bubbles.get(i);
            if(!b.deleted)
                if(b.x == x)
                    return false;
        }
        return true;
    }

    /**
     * Mode 0 counts same-coloured pairs among live neighbours, each pair twice; only zero matters,
     * meaning no legal pop remains. Mode 1 ends when tapCount reaches 0. In both modes a beaten
     * record is written to that mode's preference key before MainActivity shows the end dialog
     * with the highestScore field.
     */
    public void checkGameFinished()
    {
        if(activity.gameMode == 0)
        {					
            int count = 0;
            Bubble bubble, l, r, t, b;
            for(int i=0; i<bubbles.size(); i++)
            {
                bubble = bubbles.get(i);
                if(!bubble.deleted)
                {
                    l = getLeftBubble(bubble);
                    r = getRightBubble(bubble);
                    t = getAboveBubble(bubble);
                    b = getBelowBubble(bubble);
                    if(l != null)
                        if(l.color == bubble.color)
                            count++;
                    if(r != null)
                        if(r.color == bubble.color)
                            count++;
                    if(t != null)
                        if(t.color == bubble.color)
                            count++;
                    if(b != null)
                        if(b.color == bubble.color)
                            count++;
                }
            }
            if(count == 0)
            {
                if(highestScore < totalScore)
                    setHighestScoreClassic(totalScore);
                activity.createEndGameDialog(totalScore, highestScore);
            }
        }
        else
        {
            if(tapCount == 0)
            {
                if(highestScore < totalScore)
                    setHighestScoreTapCount(totalScore);
                activity.createEndGameDialog(totalScore, highestScore);
            }
        }
    }

    /**
     * Steps back one move: gives back a tap in mode 1, up to the starting 50, subtracts the last
     * recorded move score and nulls scoreThread, so a count still running stops updating the score
     * text.
     */
    public void undo()
    {
        if(activity.gameMode == 1)
            if(tapCount<50)
                gameModeText.setText(getResources().getString(R.string.count) + ": "+ ++tapCount);
        
        int levelCount = levelScores.size();
        if(levelCount > 0)
        {
            totalScore = totalScore - levelScores.get(levelCount-1);
            levelScores.remove(levelCount-1);
            scoreThread = null;
            scoreText.setText(getResources().getString(R.string.score) + ": "+ totalScore);
        }

        // Rebuilds the live list from new Bubble objects made from the previous snapshot, which
        // stays in gameStates for a later undo, then drops the current snapshot; entry 0 is never
        // dropped.
        int currentState = gameStates.size() - 1;

        if(currentState > 0)
        {
            int prevState = currentState-1;
            ArrayList<Bubble> newBubbles = gameStates.get(prevState);
            bubbles.clear();
            Bubble newBubble;
            int size1 = newBubbles.size();
            for(int i=0; i<size1; i++)
            {
                newBubble = new Bubble(newBubbles.get(i));
                bubbles.add(newBubble);
            }
            invalidate();
            gameStates.remove(currentState);
        }
    }

    /**
     * Logs each bubble's deleted flag, position, column, colour and check mark, from last to
     * first, under a tag per index.
     */
    public void printall()
    {
        int size = bubbles.size();
        Bubble b;
        for(int i=size-1; i>=0; i--)
        {
            b = bubbles.get(i);
            Log.i("bubble_"+i, b.deleted + "--" + b.x + "--" + b.y + "--" + b.column + "--" + b.color + "--" +  b.check);
        }
    }

    /**
     * Cancels pending posts of the three runnables and detaches scoreThread, so handleMessage
     * ignores the remaining messages of a running count.
     */
    public void removeAllCallbacks()
    {
        handler.removeCallbacks(moveRunnable);
        handler.removeCallbacks(shiftRunnable);
        handler.removeCallbacks(scoreRunnable);
        scoreThread = null;
    }

    /* Posted every "delay" to move bubbles down */
    final Runnable moveRunnable = new Runnable() 
	{
        // One fall frame. The last post, where slideCount reaches 0, finishes the move: mode 1
        // hides the points text, unlocks touch and stores the snapshot for undo; mode 0 leaves
        // those steps to the final column shift, whose posts start at time 0.
        public void run()
        {
            moveAllBubbles();
            invalidate();
            slideCount--;
            if(slideCount <= 0)
            {
                if(activity.gameMode == 1)
                {
                    scoreVisible = false;
                    stopTouch = false;
                    ArrayList<Bubble> state = new ArrayList<Bubble>();
                    Bubble newBubble;
                    for(int i=0; i<bubbles.size(); i++)
                    {
                        newBubble = new Bubble(bubbles.get(i));
                        state.add(newBubble);
                    }
                    gameStates.add(state);
                }
                time = 0;
                if(activity.gameMode == 0)
                    shiftColumns();
            }
        }
    };

    /* Posted every "delay" to shift columns into empty columns */
    final Runnable shiftRunnable = new Runnable()
    {
        public void run()
        {
            // Counts down the posts made by shiftColumns; a shift happens only when some column
            // from 1 to 9 is empty.
            shiftCount--;

            int c = findFirstEmptyColumn();
            if(c > -1)
            {
                moveAllLeftBubbles(c);
                invalidate();
            }
            // On the last post the board has settled: the points text is hidden, touch is
            // unlocked, the snapshot is saved for undo and mode 0's end test runs.
            if(shiftCount == 0)
            {
                scoreVisible = false;
                stopTouch = false;
                ArrayList<Bubble> state = new ArrayList<Bubble>();
                Bubble newBubble;
                for(int i=0; i<bubbles.size(); i++)
                {
                    newBubble = new Bubble(bubbles.get(i));
                    state.add(newBubble);
                }
                gameStates.add(state);
                checkGameFinished();
                invalidate();
                return;
            }
        }
    };

    /* Counts the score text up from the previous score to the current total */
    final Runnable scoreRunnable = new Runnable()
    {
        // Runs on its own thread and counts from the total before the last move up to the new
        // total, sending one message per value FRAME_TIME_MS apart, each tagged with this thread.
        // E.g. a group of 3 worth 21 that brings the total to 45 sends 24 through 45, which is 22
        // messages.
        public void run()
        {
            int currentPoint = totalScore - levelScores.get(levelScores.size() - 1);
            int targetPoint = totalScore;
            for(int i=currentPoint; i<=targetPoint; i++)
            {
                try {Thread.sleep(FRAME_TIME_MS);} catch (InterruptedException e) {}
                Bundle data = new Bundle();
                data.putInt(KEY, i);
                Message message = handler.obtainMessage();
                message.setData(data);
                message.obj = Thread.currentThread();
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that constructs the view; any exception while reading or showing the value is swallowed.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // Only the latest count is shown: after an undo, a new game or a newer pop, the
            // messages of an older count are dropped.
            if(message.obj != scoreThread)
                return;
            int i;
            try
            {
                i = message.getData().getInt(KEY);
                scoreText.setText(getResources().getString(R.string.score) + ": " + i);
            } 
            catch (Exception e)
            {
            }
        }
    };

    /**
     * Grows faster than group size, n(2n + 1): 2 bubbles give 10, 3 give 21, 4 give 36 and 5 give
     * 55.
     */
    public int calculatePoint(int level)
    {
        return ((level * 2) + 1) * level;
    }

    /* Returns the third divider of number greater than 1, or number itself if there is none */
    public int getSmallestDivider(int number)
    {
        // Each divisor found from 2 upward decrements d, so the third one is returned: 24 finds 2,
        // 3 and 4 and returns 4; 7 has none and returns 7; 9 has only 3 and returns 9.
        int d = 3;
        for(int i=2; i<number; i++)
        {
            if(number % i == 0)
            {
                if(--d == 0)
                    return i;
            }
        }
        return number;
    }

    /**
     * Best scores live in the private preference file SCORE under one key per mode, defaulting to
     * 0; the setters use commit, which writes synchronously.
     */
    public int getHighestScoreTapCount()
    {
        sharedPref = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("HIGHEST_SCORE_TAP_COUNT", 0);
    }
    public void setHighestScoreTapCount(int score)
    {
        sharedPref = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("HIGHEST_SCORE_TAP_COUNT", score);
        edit.commit();
    }
    public int getHighestScoreClassic()
    {
        sharedPref = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("HIGHEST_SCORE_CLASSIC", 0);
    }
    public void setHighestScoreClassic(int score)
    {
        sharedPref = activity.getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("HIGHEST_SCORE_CLASSIC", score);
        edit.commit();
    }

    /**
     * Draws only live bubbles at their pixel positions. When the band above the grid is tall
     * enough and a move is animating, it then draws the points text centred horizontally and
     * vertically within the top diameter of the view.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Bubble bubble;
        for(int i=0; i<bubbles.size(); i++)
        {
            bubble = bubbles.get(i);
            if(!bubble.deleted)
                canvas.drawBitmap(bubble.image, bubble.x, bubble.y, paint);
        }
        
        if(scoreEnabled && scoreVisible)
        {	
            paint.getTextBounds(pointText, 0, pointText.length(), bounds);
            int x = (gameWidth - bounds.width())/2;
            int y = (bubbleDiameter + bounds.height())/2;
            canvas.drawText(pointText, x, y, paint);
        }
    }

    /**
     * Fetched again on every preference read and write.
     */
    SharedPreferences sharedPref;

    MainActivity activity;	// Activity which holds this view
    
    public int gameWidth;	// Width of game
    public int gameHeight;	// Height of game
    
    public TextView gameModeText;	// Link to textview (Mode) on activity
    public TextView scoreText;	// Link to textview (Score) on activity
    public TextView highestScoreText;	// Link to textview (Highest score) on activity

    SoundPool soundPool;	// soundpool to play sound
    int bubble2, bubble3, bubble4, bubble5; // sound indexes

    int columnBallCount = 10;	// Count of columns of balls
    int rowBallCount = 10;		// Count of rows of balls
    
    /* Game parameters */
    int bubbleDiameter;			// Diameter of ball
    /**
     * Vertical pixels above the grid; every row's y is offset by this amount.
     */
    int extraSpace;

    int slideDistance;			// Distance travelled between each frame
    int checkDistance;			// Distance exceeded from boundaries to test positions of bubbles

    int time = 0;				// delay(ms) of the next posted frame
    int delay = 2;				// time between each frame during sliding operation

    boolean stopTouch = false;	// ignores touches during sliding operation
    
    int columnDeletedCount[] = new int[columnBallCount]; // holds the count of balls deleted in each column
    Paint paint = new Paint();
    ArrayList<Bubble> bubbles = new ArrayList<Bubble>(); // holds all bubbles, deleted ones are flagged
    Random random = new Random();
    int ballTypeCount = 5;		// Count of different types of balls available on game
    int sameColorCount = 0;		// number of touching balls with the same color as the hit ball
    /**
     * Remaining fall frames of the current move, set in rearrangeBubbles.
     */
    int slideCount;
    /**
     * Remaining column-shift posts, set in shiftColumns.
     */
    int shiftCount;
    int shiftIndex;
    int firstEmptyColumn;
    Bubble hitBubble = null;	// ball which user touches
    int hitColor;				// color of the hitBubble

    /* In count tap mode deleted balls are replaced by new balls
     * created above the screen, which slide down into place. */
    int extraRows = 2;	// Balls generated above the screen during slide operation

    /* scores */
    public int totalScore = 0;	// total score during the game
    public int tapCount = 50;	// tap count during the game(Count tap mode)
    int highestScore = 0;	// Highest score stored in device

    /* score gained by the last tap, drawn only if there is
     * free space above the bubbles */ 
    String pointText = "";
    Rect bounds = new Rect();
    /**
     * Set once in calculateSizes when the band above the grid is taller than two diameters.
     */
    boolean scoreEnabled = false;
    /**
     * True from a scoring pop until the move's last frame.
     */
    boolean scoreVisible = false;

    /* collect a copy of each display state to make undo function possible */
    ArrayList<ArrayList<Bubble>> gameStates = new ArrayList<ArrayList<Bubble>>();

    /* collect score details during the game to make undo function possible */
    ArrayList<Integer> levelScores = new ArrayList<Integer>();

    /* animated score changing requires new thread and handler */
    private static final String KEY = "";
    private static final int FRAME_TIME_MS = 2; // time(ms) between each frame of animation
    Thread scoreThread;	// the count whose messages are shown, null once undone or cleared
	
    /**
     * Scaled to the diameter by calculateSizes and shared by every bubble of that colour.
     */
    Bitmap greenImage;
    Bitmap orangeImage;
    Bitmap pinkImage;
    Bitmap blueImage;
    Bitmap brownImage;
}
