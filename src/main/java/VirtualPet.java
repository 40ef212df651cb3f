/*
 * Runs one virtual pet: its stats, its daily counters and the animation stage it is playing. Each
 * frame update() first applies any action requested through changeState(). It waits until the
 * running stage has finished, then changes stats and picks a new stage and speech text. Next,
 * advanceStage() walks the stage's row in stageTable, an idle stage is picked when nothing else is
 * queued, and hourly and daily wall-clock changes decay the stats. checkAlerts() plays a sound
 * when the sprite reaches a listed segment. serialize() and load() move the fields in one fixed
 * order through GameCanvas's static buffers, and load() replays the hours missed since the save
 * through catchUp().
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class VirtualPet
{
   // rows come in pairs: the stage id, then its steps.
   // A step above 256 sets how many rounds the next step is shown, 512 and above sets the flag.
   static final short[][] stageTable = {
        { 1 }, { 0 },
        { 2 }, { 260, 1 },
        { 3 }, { 2 },
        { 4 }, { 3 },
        { 5 }, { 4 },
        { 6 }, { 5, 516, 6, 7, 8, 512, 9 },
        { 7 }, { 10, 11, 266, 12, 13, 15 },
        { 8 }, { 5, 516, 16, 262, 17, 18, 512, 9 },
        { 9 }, { 19, 266, 20, 21 },
        { 11 }, { 259, 23 },
        { 10 }, { 22 },
        { 12 }, { 24 },
        { 13 }, { 25 },
        { 20 }, { 19, 20, 26, 27, 259, 29, 30, 31, 21 },
        { 21 }, { 19, 20, 26, 27, 28, 30, 31, 21 },
        { 30 }, { 32 },
        { 32 }, { 37, 513, 38, 263, 39, 40, 512, 41 },
        { 40 }, { 33, 34, 35 },
        { 41 }, { 36, 513, 38, 263, 39, 40, 512, 41 },
        { 42 }, { 42 },
        { 43 }, { 43 },
        { 45 }, { 10, 11, 261, 12, 14, 15 },
        { 46 }, { 10, 11, 261, 12, 14, 15 },
        { 47 }, { 10, 11, 261, 12, 14, 15 },
        { 48 }, { 10, 11, 261, 12, 14, 15 },
        { 50 }, { 5, 516, 6, 44, 45, 517, 46, 48, 49, 516, 50, 8, 512, 9 },
        { 51 }, { 5, 516, 6, 44, 45, 517, 46, 264, 47, 49, 516, 50, 8, 512, 9 },
        { 52 }, { 44, 53, 54 },
        { 53 }, { 44, 264, 52, 54 },
        { 54 }, { 19, 20, 26, 57, 59, 60, 61 },
        { 55 }, { 19, 20, 26, 57, 58, 60, 61 },
        { 56 }, { 19, 20, 26, 57, 64, 262, 65, 67, 68, 60, 61 },
        { 57 }, { 19, 20, 26, 57, 64, 262, 65, 66, 68, 60, 61 },
        { 60 }, { },
        { 70 }, { 69 }
    };

    /**
     * Added as a 0 or 1 bonus in the game, read and nap stat changes, so those gains alternate by
     * frame parity.
     */
    public short tick;                                                     // toggles between 0 and 1 every update
    private Game gameHost;

    /**
     * Game.totalTime when the last requested action was applied; update() measures elapsed from
     * it.
     */
    public long lastUpdate;

    public Screen scene;                                                // the screen this pet is shown on

    /**
     * The game's mode (Game.modeIndex); only written to and read from the save data here.
     */
    protected int mode;
    /**
     * Main stats, each clamped to 0..100 by clampStats() at the end of every update() and after
     * load().
     */
    protected int cleanliness;
    protected int health;
    protected int energy;
    protected int happiness;
    protected int fame;
    protected int rating;
    /**
     * Per-day counts, zeroed by reset() on each day change; several actions refuse or turn harmful
     * once their count passes a cap.
     */
    protected int cookCount;
    protected int trainCount;
    protected int studyCount;
    protected int exerciseCount;
    protected int sleepCount;
    protected int gameCount;
    protected int readCount;
    protected int walkCount;
    protected int napCount;
    protected int eatCount;
    protected int bathCount;
    protected int feedCount;
    protected int playCount;
    /**
     * Rollover counters that carry across days. They rise with the first 30 or so eats, feeds,
     * baths or plays and drop by one on each day change where that action's count was zero. They
     * are clamped to 0..100 and gate the unlocks.
     */
    protected int healthDays;
    protected int cuddleCount;
    protected int cuddleDays;
    protected int playDays;
    /**
     * Set by updateUnlocks() or catchUp() once age, fame and a rollover counter pass their
     * thresholds; each enables the bonus stage of one daily activity.
     */
    protected boolean unlockCook;
    protected boolean unlockStudy;
    protected boolean unlockCuddle;
    protected boolean unlockPlay;
    /**
     * Wall-clock milliseconds; the pet's age in days and the three-day steps of the activity caps
     * come from it.
     */
    protected long birthTime;
    /**
     * Wall-clock milliseconds of the save that load() read; catchUp() counts the missed hours from
     * it.
     */
    protected long lastSaveTime;
    /**
     * In update() the Game.totalTime gap measured when an action is applied; in load() the
     * wall-clock milliseconds since the save.
     */
    protected long elapsed;
    /**
     * Calendar day and 12-hour-clock hour seen at the last update; a difference from the current
     * values triggers the hourly and daily decay.
     */
    public short lastDay;
    public short lastHour;
    
    protected boolean isDirty = false;
    /**
     * Set when a stage finishes; the next update() then picks an idle stage unless an action was
     * applied that frame.
     */
    protected boolean needsDecision = false;
    private boolean paused;
  
    /**
     * One generator shared by every pet; update() reseeds it from the wall clock each frame.
     */
    public static XorShiftRandom random = new XorShiftRandom();
    
    /**
     * Requested action, 0 meaning none; update() switches on it, and changeState() only replaces
     * it while it is 0 (or 14 going to 16).
     */
    int state;
    /**
     * stateDone and actionTaken let an applied action run once and then clear state back to 0 once
     * its stage finishes.
     */
    boolean stateDone;
    boolean actionTaken;
    
    /**
     * Row of the stage id in stageTable; the stage's steps are at stageIndex + 1.
     */
    private int stageIndex;
    public byte stage;    // what animation we're doing
    public byte stepIndex;   // current step of that animation
    public byte stepTimer;   // rounds left on the current step
    public boolean finished;                                            // are we finished yet?
    public byte flag;                                                   // value carried by the last flag step
    public TextLayout sprite;
    public boolean active;                                              // while false, the sprite animates on its own
    /**
     * Set to 1 in attach() and not read in this class.
     */
    public byte layer;

    // text shown in the speech bubble
    public String message = null;
    
    // stage, glyph, segment, and the alert raised when the sprite reaches that segment
    short[][] alertRules = {
        { 50, 46, 5, Game.ALERT_STUDY },
        { 51, 46, 5, Game.ALERT_STUDY },
        { 45, 11, 4, Game.ALERT_CARE },
        { 46, 11, 4, Game.ALERT_CARE },
        { 47, 11, 4, Game.ALERT_CARE },
        { 48, 11, 4, Game.ALERT_CARE },
        { 42, 42, 4, Game.ALERT_WALK },
        { 43, 43, 4, Game.ALERT_NAP },
        { 52, 53, 12, Game.ALERT_ACTIVITY },
        { 54, 59, 8, Game.ALERT_ACTIVITY },
        { 56, 67, 4, Game.ALERT_ACTIVITY },
        { 57, 66, 4, Game.ALERT_BONUS },
        { 55, 58, 8, Game.ALERT_BONUS },
        { 41, 38, 15, Game.ALERT_GAME },
        { 21, 27, 1, Game.ALERT_TRAIN },
        { 8, 18, 1, Game.ALERT_IDLE },
        { 30, 32, 1, Game.ALERT_REFUSE }
    };
    
    // bubble text for each stage: stage, text index, or -1 for the current message
    static final short[][] bubbleTexts = {
      { 43, -1 },
      { 40, -1 },
      { 41, -1 },
      { 42, -1 },
      { 45, -1 },
      { 46, -1 },
      { 47, -1 },
      { 48, -1 },
      { 56, -1 },
      { 57, -1 },
      { 70, -1 },
      { 13, -1 },
    };

    /**
     * attach() must come before setStage(), because setStage() places the first glyph on the
     * sprite that attach() creates.
     */
    public VirtualPet( Screen scene, int initialStage, int mode, int x, int y, Game gameHost )
    {
        this.gameHost = gameHost;
        attach( scene, x, y );
        setStage( initialStage );

        stepIndex = 0;
        // Baseline for the first elapsed measurement in update().
        lastUpdate = Game.totalTime;
        // Snapshot the clock so the first update() does not take the construction moment for an
        // hour or day change; Calendar.HOUR runs 0..11.
        lastHour = (short) Calendar.getInstance().get( Calendar.HOUR );
        lastDay = (short) Calendar.getInstance().get( Calendar.DAY_OF_MONTH );
        this.mode = mode;
    }

    public void stop()
    {
        // While active is false, checkAlerts() lets the sprite play its glyph and advanceStage()
        // holds the stage on the current step.
        active = false;
    }

    public void start()
    {
        // Marks the current glyph as played out, so advanceStage() may move to the next step.
        active = true;
    }

    /**
     * While paused, update() leaves the pet as it is: Game pauses it behind the stats and
     * name-entry screens and while the canvas is hidden.
     */
    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    /**
     * The demo script picks every stage itself, so the pet makes no choice of its own.
     */
    public void prepareFrame()
    {
        needsDecision = false;
    }

    /**
     * A demo frame: the stage's animation and its alerts run on, with no action, decay or choice.
     */
    public void updateDemo( int frameTime )
    {
        // Same order as the tail of update(): step the stage first, then advance the sprite and
        // check for alerts.
        advanceStage();
        checkAlerts( frameTime );
    }

    public void clearOffset()
    {
        // Both the current and the previous offset are zeroed, so the sprite holds no motion from
        // the last glyph.
        sprite.offsetX = sprite.offsetY = 0;
        sprite.prevX = sprite.prevY = 0;
    }

    /**
     * Shows glyph frame from its first segment; dx and dy are added after the offsets are cleared,
     * so they are absolute offsets rather than additions to the previous ones.
     */
    public void setPosition( int frame, int dx, int dy )
    {
        clearOffset();
        sprite.setGlyph( frame );
        sprite.advance( 0 );
        sprite.setSegment( 0 );
        sprite.offsetX += dx;
        sprite.offsetY += dy;
    }

    /**
     * Restarts the animation on the row for id. The search steps by two, so only the id rows are
     * compared, never the step rows.
     */
    public void setStage( int id )
    {
        start();
        stage = (byte) id;
        stepIndex = 0;
        for( int i = 0; i < stageTable.length; i += 2 ) {
            if( stageTable[i][ 0 ] == id ) {
                stageIndex = i;
                break;
            }
        }
        // An empty row (stage 60, the random event) has no step to show: it is over at once.
        if( stageTable[ stageIndex + 1 ].length == 0 ) {
            finished = true;
            return;
        }
        // A leading timer entry is consumed here, so the glyph that follows gets that many rounds,
        // such as 260 giving 4.
        if( stageTable[ stageIndex + 1 ][ stepIndex ] > 256 ) {
            stepTimer = (byte) ( stageTable[ stageIndex + 1 ][ stepIndex ] - 256 );
            ++stepIndex;
        } else {
            stepTimer = 1;
        }
        setPosition( stageTable[ stageIndex + 1 ][ stepIndex ], 0, 0 );
        // stop() leaves active false, so the new glyph plays out in checkAlerts() before
        // advanceStage() moves past it.
        finished = false;
        stop();
    }

    // create the sprite for this pet on the given screen
    public void attach( Screen s, int x, int y )
    {
        sprite = new TextLayout( s.getData() );
        scene = s;
        active = true;
        layer = 1;
    }

    /**
     * A request is taken only when no action is pending (state 0), which also clears the action
     * flags. The one exception is 14 (training) moving to 16, which reports the training result
     * for update() to score; any other request is dropped.
     */
    public void changeState( int newState ) {
        if( state == 14) {
            if(newState == 16) {
                state = newState;
            }
        } else if( state == 0 ) {
            state = newState;
            actionTaken = false;
            stateDone = false;
        }
    }
    
    /**
     * Each frame in order: training result, pending action, animation step, idle choice, clearing
     * of a finished action, hourly and daily decay, clamping, then alerts.
     */
    public void update( int frameTime )
    {
        if( paused )
            return;
        ++tick;
        tick %= 2;

        // Scores a training round once state 16 arrives while the training stage is running. A gap
        // above 10000 since the previous action gives +20 energy and +1 happiness; otherwise
        // health and energy each drop by 2.
        if( stage == 21 && state == 16 ) {
            active = true;
                        
            if(elapsed > 10000) {
                ++trainCount;
                this.energy += 20;
                this.happiness += 1;
            }else {
                ++trainCount;
                health -= 2;
                energy -= 2;
            }
            
            // Back to 14, so changeState() can accept another 16 while the training stage runs.
            state = 14;
            
        }
        
        // The action waits for the running stage to finish, so it never cuts an animation short;
        // actionTaken stops it from being applied twice.
        if(state != 0 && !actionTaken && finished)
        {
            // Game stats progression
            elapsed = Game.totalTime - lastUpdate;
            lastUpdate = Game.totalTime;
            boolean canDo = false;
            
            // The roll is 0..99 and refuses when above rating: at rating 75, results 76..99
            // refuse, so rating 100 never refuses. The training stages 20 and 21 are exempt.
            if(Math.abs(random.nextInt()%100) > rating && stage != 20 && stage != 21) {
                setStage(30);
                actionTaken = true;
            }else {
                // update based on action taken
                switch(state) {
                    case 2:
                        // Refused while one of the unhappy idle stages 10..13 is playing, or after
                        // 10 games that day; each game adds 3 or 4 cleanliness (3 + tick).
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11 || gameCount >= 10) {
                        }else {
                            canDo = true;
                            ++gameCount;
                            cleanliness += 3 + tick;
                            energy += 5;
                            if(cleanliness > 90)
                                --happiness;
                        }
                        
                        // Refusal shows stage 30; success picks one of strings 36..38 for the
                        // bubble and shows stage 41.
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%3);
                            message = gameHost.stringTables[ 0 ].getString( 36 + r1 );
                            setStage(41);
                        }
                        actionTaken = true;
                        break;
                    case 3:
                        // Same rules as the game with its own daily count and a smaller
                        // cleanliness gain; strings 39..40, stage 40.
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11 || readCount >= 10) {
                        }else {
                            canDo = true;
                            ++readCount;
                            cleanliness += 2 + tick;
                            energy += 5;
                            if(cleanliness > 90)
                                --happiness;
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%2);
                            message = gameHost.stringTables[ 0 ].getString( 39 + r1 );
                            setStage(40);
                        }
                        actionTaken = true;
                        break;
                    case 4:
                        // Walks have no daily cap. The count is raised before the check, so the
                        // 10th and later walks of the day cost 5 happiness instead of 1.
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11) {}
                        else {
                            canDo = true;
                            ++walkCount;
                            ++cleanliness;
                            ++health;
                            energy += 10;
                            if(walkCount >= 10) {
                                happiness -= 5;
                            } else {
                                --happiness;
                            }
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%2);
                            message = gameHost.stringTables[ 0 ].getString( 41 + r1 );
                            setStage(42);
                        }
                        actionTaken = true;
                        break;
                    case 5:
                        // Napping is allowed even in stages 10..13, up to 10 times a day.
                        // Happiness below 33 gains 2 or 3, below 67 gains 1, exactly 100 drops to
                        // 50, and 67..99 is left as is.
                        if(napCount>=10) {}
                        else {
                            ++napCount;
                            if(happiness < 33) {
                                ++happiness;
                                ++happiness;
                                happiness += tick;
                            } else if(happiness < 67) {
                                ++happiness;
                            } else if(happiness == 100) {
                                happiness = 50;
                            }
                            energy += 10;
                            canDo = true;
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%2);
                            message = gameHost.stringTables[ 0 ].getString( 43 + r1 );
                            setStage(43);
                        }
                        actionTaken = true;
                        break;
                    case 6:
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11) {}
                        else {
                            // The first 31 eats of a day (counts 0..30) add fame, health and
                            // healthDays, and the next 20 add only health. From the count of 51
                            // on, eating still succeeds but changes nothing.
                            if(eatCount <= 30) {
                                ++eatCount;
                                ++fame;
                                ++health;
                                ++healthDays;
                            } else if(eatCount <= 50) {
                                ++eatCount;
                                ++health;
                            }
                            canDo = true;
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%3);
                            message = gameHost.stringTables[ 0 ].getString( 46 + r1 );
                            setStage(45);
                        }
                        actionTaken = true;
                        // Fame and the rollover counters may have passed an unlock threshold.
                        updateUnlocks();
                        break;
                    case 7:
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11) {
                        }
                        else {
                            // The first 31 feeds add fame and cuddleDays, counts 31..40 only
                            // count, and every later feed costs 5 health.
                            if(feedCount <= 30) {
                                ++feedCount;
                                ++fame;
                                ++cuddleDays;
                            }else if(feedCount > 40) {
                                ++feedCount;
                                health -=5;
                            }else {
                                ++feedCount;
                            }
                            canDo = true;
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%2);
                            message = gameHost.stringTables[ 0 ].getString( 52 + r1 );
                            setStage(46);
                        }
                        actionTaken = true;
                        updateUnlocks();
                        break;
                    case 8:
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11) {
                        } else {
                            // Same tiers as feeding, but the bonus goes to cuddleCount, which
                            // reset() leaves alone, so it carries over like the other rollover
                            // counters.
                            if(bathCount <= 30) {
                                ++bathCount;
                                ++fame;
                                ++cuddleCount;
                            }else if(bathCount > 40) {
                                ++bathCount;
                                health-=5;
                            }else {
                                ++bathCount;
                            }
                            canDo = true;
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%3);
                            message = gameHost.stringTables[ 0 ].getString( 49 + r1 );
                            setStage(47);
                        }
                        updateUnlocks();
                        actionTaken = true;
                        break;
                    case 9:
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11) {
                        }
                        else {
                            // Same tiers again, feeding playDays; strings 54..56, stage 48.
                            if(playCount <= 30) {
                                ++playCount;
                                ++fame;
                                ++playDays;
                            }else if(playCount > 40) {
                                ++playCount;
                                health-=5;
                            }else {
                                ++playCount;
                            }
                            canDo = true;
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }else {
                            int r1 = Math.abs(random.nextInt()%3);
                            message = gameHost.stringTables[ 0 ].getString( 54 + r1 );
                            setStage(48);
                        }
                        updateUnlocks();
                        actionTaken = true;
                        break;
                    case 10:
                        // Needs energy of at least 50. The daily cap is 20 plus one per full three
                        // days of age (259200000 ms): a 7-day-old pet gets 22.
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11 || energy < 50 || exerciseCount>=20 + ((System.currentTimeMillis() - birthTime)/259200000L)) {
                        }else {
                            // With cuddling unlocked and cuddleCount above 4, a coin flip picks
                            // the bonus stage 53: +2 health (+3 on the day's first), -2 energy.
                            // Otherwise stage 52 gives +1 health (+3 on the first) and -1 energy.
                            if(unlockCuddle && Math.abs(random.nextInt()%2)==0 && cuddleCount > 4) {
                                if(exerciseCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                    ++health;
                                }
                                ++exerciseCount;
                                --energy;
                                --energy;
                                canDo = true;
                                
                                setStage(53);
                            } else {
                                if(exerciseCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                }
                                ++exerciseCount;
                                --energy;
                                canDo = true;
                                
                                setStage(52);
                            }
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }
                        actionTaken = true;
                        break;
                    case 13:
                        // Same rules as exercise; the bonus stage 57 needs unlockPlay and playDays
                        // above 4, otherwise stage 56.
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11 || energy < 50 || sleepCount>=20 + ((System.currentTimeMillis() - birthTime)/259200000L)) {
                        }else {
                            if(unlockPlay && Math.abs(random.nextInt()%2)==0 && playDays > 4) {
                                if(sleepCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                    ++health;
                                }
                                ++sleepCount;
                                --energy;
                                --energy;
                                canDo = true;
                                
                                setStage(57);
                            } else {
                                if(sleepCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                }
                                ++sleepCount;
                                --energy;
                                canDo = true;
                                
                                setStage(56);
                            }
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }
                        actionTaken = true;
                        break;
                    case 12:
                        // Same rules as exercise; the bonus stage 55 needs unlockCook and
                        // healthDays above 4, otherwise stage 54.
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11 || energy < 50 || cookCount>=20 + ((System.currentTimeMillis() - birthTime)/259200000L)) {
                        }else {
                            if(unlockCook && Math.abs(random.nextInt()%2)==0 && healthDays > 4) {
                                if(cookCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                    ++health;
                                }
                                ++cookCount;
                                --energy;
                                --energy;
                                canDo = true;
                                
                                setStage(55);
                            } else {
                                if(cookCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                }
                                ++cookCount;
                                --energy;
                                canDo = true;
                                
                                setStage(54);
                            }
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }
                        actionTaken = true;
                        break;
                    case 11:
                        // Same rules as exercise; the bonus stage 51 needs unlockStudy and
                        // cuddleDays above 4, otherwise stage 50.
                        if(stage == 10 || stage == 12 || stage == 13 || stage == 11 || energy < 50 || studyCount>=20 + ((System.currentTimeMillis() - birthTime)/259200000L)) {
                        }else {
                            if(unlockStudy && Math.abs(random.nextInt()%2)==0 && cuddleDays > 4) {
                                if(studyCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                    ++health;
                                }
                                ++studyCount;
                                --energy;
                                --energy;
                                canDo = true;
                                setStage(51);
                            } else {
                                if(studyCount == 0) {
                                    ++health;
                                    ++health;
                                    ++health;
                                }else {
                                    ++health;
                                }
                                ++studyCount;
                                --energy;
                                canDo = true;
                                
                                setStage(50);
                            }
                        }
                        
                        if(!canDo) {
                            setStage(30);
                        }
                        actionTaken = true;
                        break;
                    case 14:
                        // trainCount rises only when a round is scored above, so up to 10 scored
                        // rounds a day start the training stage.
                        if(trainCount < 10) {
                            setStage(21);
                        } else {
                            setStage(30);
                        }
                        actionTaken = true;
                        break;
                    case 15:
                        // The first matching case sets the bubble text: unhappy uses strings
                        // 76..78 with stage 13, then dirty 73..75, then low fame 58..67, else
                        // 68..72, all three with stage 70.
                        if(happiness < 20) {
                            int r = Math.abs(random.nextInt()%3);
                            message = gameHost.stringTables[ 0 ].getString( 76 + r );
                            setStage(13);
                        } else if(cleanliness < 30) {
                            int r = Math.abs(random.nextInt()%3);
                            message = gameHost.stringTables[ 0 ].getString( 73 + r );
                            setStage(70);
                        } else if(fame < 30) {
                            int r = Math.abs(random.nextInt()%10);
                            message = gameHost.stringTables[ 0 ].getString( 58 + r );
                            setStage(70);
                        } else {
                            int r = Math.abs(random.nextInt()%5);
                            message = gameHost.stringTables[ 0 ].getString( 68 + r );
                            setStage(70);
                        }
                        actionTaken = true;
                        break;
                    // Other states leave actionTaken false, so the block that clears a finished
                    // action does not run for them.
                    default:
                        break;
                }
            }
        }
        // A stage just chosen by setStage() has active false, so this returns at once and its
        // first glyph plays out first.
        advanceStage();
        // Pet actions
        random.setSeed(Calendar.getInstance().getTime().getTime());
        if( needsDecision ) {
            // An action applied this frame takes precedence over the idle choice.
            if(!actionTaken) {
                if(happiness < 20) {
                    // Unhappy roll 0..99: 2 picks stage 12, 3 stage 13 with a sad string, 4 stage
                    // 11, and the other 97 values stage 10.
                    int r = Math.abs(random.nextInt()%100);
                    if(r == 2)
                        setStage(12);
                    else if(r == 3) {
                        setStage(13);
                        r = Math.abs(random.nextInt()%3);
                        message = gameHost.stringTables[ 0 ].getString( 76 + r );
                    } else if(r == 4)
                        setStage(11);
                    else
                        setStage(10);
                }else {
                    // Roll 0..79: values 2..4 pick stages 2..4, and 5, 6, 8 and 9 pick their stage
                    // only above an energy bar (30, 40, 50, 50). Values 7, 10 and 11 pick stage 7,
                    // and everything else, including a failed energy check, picks stage 1.
                    int r = Math.abs(random.nextInt()%80);
                    if(r == 2)
                        setStage(2);
                    else if(r == 3)
                        setStage(3);
                    else if(r == 4)
                        setStage(4);
                    else if(r == 5) {
                        if(energy > 30)
                            setStage(5);
                        else
                            setStage(1);
                    }else if(r == 6) {
                        if(energy > 40)
                            setStage(6);
                        else
                            setStage(1);
                    }else if(r == 7)
                        setStage(7);
                    else if(r == 8) {
                        if(energy > 50)
                            setStage(8);
                        else
                            setStage(1);
                    }else if(r == 9) {
                        if(energy > 50)
                            setStage(9);
                        else
                            setStage(1);
                    }else if(r >= 10 && r <= 11)
                        setStage(7);
                    else
                        setStage(1);
                }
            }
            needsDecision = false;
        }
        // Once the action's stage finishes, state goes back to 0 so changeState() accepts the next
        // request.
        if(finished && state != 0) {
            if(actionTaken && !stateDone) {
                stateDone = true;
                actionTaken = false;
                state = 0;
            }
        }
        
        // Both branches set the flag, so every finished stage is followed by an idle choice on the
        // next update.
        if(finished) {            
            if(stage != 10 && stage != 13 && stage != 12 && stage != 11 && stage != 20 && stage != 21)
                needsDecision = true;
            else
                needsDecision = true;
        }
        
        short curHour = (short)Calendar.getInstance().get( Calendar.HOUR );
        short curDay = (short)Calendar.getInstance().get( Calendar.DAY_OF_MONTH );
        // Hourly decay: cleanliness -2 and energy -1, then the low-stat penalties. With health 15
        // and happiness 10, happiness drops by 2 and health drops by at least 2.
        if(curHour != lastHour) {
            System.out.println("Hour has changed!");
            cleanliness -= 2;
            --energy;
            
            if(health < 20)
                happiness -= 2;
            if(energy < 20)
                --health;
            if(cleanliness < 20)
                --health;
            if(happiness < 20)
                health -= 2;
            // The day is checked only inside an hour change, which also happens at midnight.
            if(curDay != lastDay) {
                System.out.println("Day has changed!");
                // Each of the four actions never done during the day that ended costs one fame and
                // one from its rollover counter.
                if(eatCount == 0) {
                    --fame;
                    --healthDays;
                }
                if(feedCount == 0) {
                    --fame;
                    --cuddleDays;
                }
                if(bathCount == 0) {
                    --fame;
                    --cuddleCount;
                }
                if(playCount == 0) {
                    --fame;
                    --playDays;
                }
                
                // Rating moves by at most one per day: up when health and happiness are both above
                // 90, down when health or happiness is below 40 or cleanliness below 20.
                if(health > 90 && happiness > 90) {
                    ++rating;
                } else if(health < 40 || happiness < 40 || cleanliness < 20) {
                    --rating;
                }
                
                // Zeroes the daily counts only after the checks above have read them.
                reset();
            }
        }
        // Clamping comes before alerts and rendering, so stats that went negative or above 100
        // this frame are back in 0..100.
        clampStats();
        lastHour = curHour;
        lastDay = curDay;
        checkAlerts( frameTime );
    }
    
    // check if we triggered any alert notices
    public void checkAlerts( int frameTime )
    {
        // Read before the sprite advances, so an alert fires only on the frame its segment is
        // first reached.
        int oldSegment = sprite.getSegment();
        if( !active ) {
            // Active becomes true once sprite.advance() returns false; that is the point at which
            // advanceStage() may take the next step.
            active = !sprite.advance( frameTime );
        }

        // A sound plays only when stage, glyph and segment all match a row and the segment has
        // just changed; each matching row plays its own sound on channel 0.
        for( int i = 0; i < alertRules.length; ++i ) {
            if( stage == alertRules[ i ][ 0 ] ) {                // verify correct animation
                if( sprite.getGlyph() == alertRules[ i ][ 1 ] ) {     // verify correct frame
                    if( sprite.getSegment() == alertRules[ i ][ 2 ] ) { // verify correct segment
                        if( oldSegment != sprite.getSegment() ) {        // verify new segment
                            if( stage == 30 && happiness < 20 ) {
                                gameHost.soundBank.playChannel( 0, Game.ALERT_REFUSE );
                            } else {
                                gameHost.soundBank.playChannel( 0, alertRules[ i ][ 3 ] );
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Moves at most one step per call, and only after checkAlerts() has marked the current glyph
     * as played out. An expired timer takes the next entry; a live timer replays the same glyph.
     */
    public void advanceStage()
    {
        if( !active || finished )
            return;
        --stepTimer;
        if( stepTimer <= 0 ) {            // the timer has expired
            // pick the next position for the current animation
            ++stepIndex;
            // Running past the last entry ends the stage; stepIndex goes back to 0 and the last
            // glyph stays shown.
            if( stepIndex == stageTable[ stageIndex + 1 ].length )
            {
                finished = true;
                stepIndex = 0;
            }
            if( !finished ) {
                start();
                // A flag entry leaves stepTimer at zero or below from the decrement, so the glyph
                // after it lasts one round.
                if( stageTable[ stageIndex + 1 ][ stepIndex ] >= 512 ) {         // a value of 512 or more carries a flag
                    flag = (byte) ( stageTable[ stageIndex + 1 ][ stepIndex ] - 512 );
                    ++stepIndex;
                } else if( stageTable[ stageIndex + 1 ][ stepIndex ] > 256 ) {  // a value above 256 shows the next step for several rounds
                    stepTimer = (byte) ( stageTable[ stageIndex + 1 ][ stepIndex ] - 256 );
                    ++stepIndex;
                } else {
                    stepTimer = 1;
                }
                setPosition(
                        stageTable[ stageIndex + 1 ][ stepIndex ],
                        0,
                        0
                );
                stop();
            }
        } else {
            start();
            // The timer still has rounds left, so the same glyph restarts from segment 0 for
            // another round.
            setPosition(  stageTable[ stageIndex + 1 ][ stepIndex ], 0, 0 );
            stop();
        }
    }

    public void paint( Graphics g )
    {
        // The sprite is drawn first, so the bubble lands on top of it.
        sprite.paint( g );
        paintBubble(g);
    }
    
    public void paintBubble( Graphics g )
    {
        // The bubble is drawn only when the current image has a layer whose part id is 212.
        boolean found = false;
        int part = 0;

        // look for the bubble anchor (part 212) in the current image
        FontData font = sprite.getFont();
        // Four ints per layer: the part id, then its x and y offsets; the fourth value is not read
        // here.
        int[] parts = new int[ font.getLayerCount( sprite.getImageIndex() ) * 4 ];
        font.fillCellData( sprite.getImageIndex(), 0, parts );
        Sprite[] frames = scene.getFrames();
        for( int i = 0; i < parts.length / 4; ++i ) {
            if( parts[ i * 4 ] == 212 ) {
                part = i;
                found = true;
                break;
            }
        }
        if( found ) {
            int[] box = new int[ 5 ];
            // Frame 0 of part 212 gives the bubble box, whose x and y are moved by the layer
            // offset and then the sprite offset; box[2] and box[3] size the centred label.
            frames[ 212 ].getFrameBox( 0, box );
            box[ 0 ] += parts[ part * 4 + 1 ];
            box[ 1 ] += parts[ part * 4 + 2 ];
            box[ 0 ] += sprite.offsetX;
            box[ 1 ] += sprite.offsetY;

            String text = null;
            // Stages not in bubbleTexts leave text null, which is still passed to drawLabel().
            for( int i = 0; i < bubbleTexts.length; ++i ) {
                if( bubbleTexts[ i ][ 0 ] != stage ) {
                    continue;
                } else {
                    if( bubbleTexts[ i ][ 1 ] >= 0 ) {
                        text = gameHost.stringTables[ 0 ].getString( bubbleTexts[ i ][ 1 ] );
                    } else {
                        text = message;
                    }
                    break;
                }
            }
            
            MenuScreen.drawLabel( text, box[ 0 ], box[ 1 ], box[ 2 ], box[ 3 ], Graphics.HCENTER, Graphics.VCENTER, g );
        }
    }
    
    // reset stats for a new pet
    public void initNew()
    {
        lastSaveTime = System.currentTimeMillis();
        birthTime = lastSaveTime;
        System.out.println("Init age=date=" + birthTime);
        elapsed = 0;
        health = 33;
        energy = 33;
        cleanliness = 0;
        happiness = 33;
        fame = 0;
        rating = 75;
        healthDays = 0;
        cuddleCount = 0;
        cuddleDays = 0;
        playDays = 0;
        
        reset();
        unlockCook = false;
        unlockStudy = false;
        unlockCuddle = false;
        unlockPlay = false;
    }  

    /**
     * Bounds ten fields to 0..100; the daily counts are left unclamped.
     */
    public void clampStats()
    {
        // clamp to bounds if too high/low
        if (health < 0) health = 0;
        else if (health > 100) health = 100;
        if (energy < 0) energy = 0;
        else if (energy > 100) energy = 100;
        if (cleanliness < 0) cleanliness = 0;
        else if (cleanliness > 100) cleanliness = 100;
        if (happiness < 0) happiness = 0;
        else if (happiness > 100) happiness = 100;
            if (fame < 0) fame = 0;
        else if (fame > 100) fame = 100;
            if (rating < 0) rating = 0;
        else if (rating > 100) rating = 100;
        if (healthDays < 0) healthDays = 0;
        else if (healthDays > 100) healthDays = 100;
        if (cuddleDays < 0) cuddleDays = 0;
        else if (cuddleDays > 100) cuddleDays = 100;
        if (cuddleCount < 0) cuddleCount = 0;
        else if (cuddleCount > 100) cuddleCount = 100;
        if (playDays < 0) playDays = 0;
        else if (playDays > 100) playDays = 100;
    }
    
    // reset all 'daily' stats
    public void reset()
    {
        trainCount = 0;
        studyCount = 0;
        exerciseCount = 0;
        cookCount = 0;
        sleepCount = 0;
        gameCount = 0;
        readCount = 0;
        walkCount = 0;
        napCount = 0;
        eatCount = 0;
        bathCount = 0;
        feedCount = 0;
        playCount = 0;
    }
    
    /**
     * Replays the hourly decay of update() once per missed hour, counting from lastSaveTime. Stats
     * are not clamped between hours, so a value pushed below 0 stays low for later thresholds
     * until load() clamps it.
     */
    private void catchUp(final int hoursPassed)
    {
        Calendar startTimeCalendar = Calendar.getInstance();
        //set the calendar to the last save time
        startTimeCalendar.setTime(new Date(lastSaveTime));
        int previousDay = startTimeCalendar.get(Calendar.DAY_OF_MONTH);
        //run through reset and increments/decrements for each hour passed
        for (int hour = 1; hour <= hoursPassed; hour++) {
            cleanliness -= 2;
            --energy;
            
            if (health < 20) happiness -= 2;
            if (energy < 20) --health;
            if (cleanliness < 20) --health;
            if (happiness < 20) health -= 2;
            
            Calendar calendar = Calendar.getInstance();
            // Hour n is tested at save time + n hours. Saved at 23:30 with 2 hours missed, hour 1
            // (00:30) crosses the day and hour 2 (01:30) does not.
            calendar.setTime(new Date(lastSaveTime + 3600000L * hour));
            //check if the day has changed after the hour has passed from save time
            if (previousDay != calendar.get(Calendar.DAY_OF_MONTH)) {
                // The first crossing reads the saved day's counts; reset() then zeroes them, so
                // each further missed day costs fame for all four actions.
                if (eatCount == 0) {
                    --fame;
                    --healthDays;
                }
                if (feedCount == 0) {
                    --fame;
                    --cuddleDays;
                }
                if (bathCount == 0) {
                    --fame;
                    --cuddleCount;
                }
                if (playCount == 0) {
                    --fame;
                    --playDays;
                }
                //update rating
                if (health > 90 && happiness > 90) ++rating;
                else if (health < 40 || happiness < 40 || cleanliness < 20) --rating;
                //reset stats
                reset();
            }
            previousDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        //reset unlocks
        int daysOld = (int)((lastSaveTime - birthTime)/86400000L);
        if (daysOld >= 0 && fame > 1 && cuddleCount > 1) unlockCuddle = true;
        if (daysOld > 0 && fame > 20 && cuddleDays > 10) unlockStudy = true;
        if (daysOld > 1 && fame > 30 && healthDays > 20) unlockCook = true;
        if (daysOld > 1 && fame > 40 && playDays > 30) unlockPlay = true;
    }
    
    // save the current game state
    public byte[] serialize()
    {
        // Two longs and 24 ints take 112 of the 116 bytes, leaving four for the unlock booleans.
        // load() reads the fields back in this same order, so both must change together.
        byte[] rms = new byte[116];
        // The static GameCanvas buffer and position are shared, so the writes below must run
        // without another save in between.
        GameCanvas.writeBuffer = rms;
        GameCanvas.writePos = 0;
        //save age
        GameCanvas.writeLong(birthTime);
        //save last saved date
        GameCanvas.writeLong(System.currentTimeMillis());
        //save mode
        GameCanvas.writeInt(mode);
        //save stats
        GameCanvas.writeInt(health);
        GameCanvas.writeInt(energy);
        GameCanvas.writeInt(cleanliness);
        GameCanvas.writeInt(happiness);
        GameCanvas.writeInt(fame);
        GameCanvas.writeInt(rating);
        //save current day record
        GameCanvas.writeInt(trainCount);
        GameCanvas.writeInt(studyCount);
        GameCanvas.writeInt(exerciseCount);
        GameCanvas.writeInt(cookCount);
        GameCanvas.writeInt(sleepCount);
        GameCanvas.writeInt(gameCount);
        GameCanvas.writeInt(readCount);
        GameCanvas.writeInt(walkCount);
        GameCanvas.writeInt(napCount);
        GameCanvas.writeInt(eatCount);
        GameCanvas.writeInt(bathCount);
        GameCanvas.writeInt(feedCount);
        GameCanvas.writeInt(playCount);
        //save rollover day counters
        GameCanvas.writeInt(healthDays);
        GameCanvas.writeInt(cuddleCount);
        GameCanvas.writeInt(cuddleDays);
        GameCanvas.writeInt(playDays);
        //save unlocked interactions
        GameCanvas.writeBoolean(unlockCook);
        GameCanvas.writeBoolean(unlockStudy);
        GameCanvas.writeBoolean(unlockCuddle);
        GameCanvas.writeBoolean(unlockPlay);
        GameCanvas.writeBuffer = null;
        return rms;
    }

    public void load(byte[] rms)
    {
        // A null buffer leaves the pet as it is.
        if( rms != null) {
            GameCanvas.readBuffer = rms;
            GameCanvas.readPos = 0;
            //load age
            birthTime = GameCanvas.readLong();
            System.out.println("Set age=" + birthTime);
            //load last saved date
            lastSaveTime = GameCanvas.readLong();
            System.out.println("Set date=" + lastSaveTime);
            //load mode
            mode = GameCanvas.readInt();
            //load stats
            health = GameCanvas.readInt();
            energy = GameCanvas.readInt();
            cleanliness = GameCanvas.readInt();
            happiness = GameCanvas.readInt();
            fame = GameCanvas.readInt();
            rating = GameCanvas.readInt();
            //load current day record
            trainCount = GameCanvas.readInt();
            studyCount = GameCanvas.readInt();
            exerciseCount = GameCanvas.readInt();
            cookCount = GameCanvas.readInt();
            sleepCount = GameCanvas.readInt();
            gameCount = GameCanvas.readInt();
            readCount = GameCanvas.readInt();
            walkCount = GameCanvas.readInt();
            napCount = GameCanvas.readInt();
            eatCount = GameCanvas.readInt();
            bathCount = GameCanvas.readInt();
            feedCount = GameCanvas.readInt();
            playCount = GameCanvas.readInt();
            //load rollover day counters
            healthDays = GameCanvas.readInt();
            cuddleCount = GameCanvas.readInt();
            cuddleDays = GameCanvas.readInt();
            playDays = GameCanvas.readInt();
            //load unlocked interactions
            unlockCook = GameCanvas.readBoolean();
            unlockStudy = GameCanvas.readBoolean();
            unlockCuddle = GameCanvas.readBoolean();
            unlockPlay = GameCanvas.readBoolean();
            //release the buffer
            GameCanvas.readBuffer = null;
            // Wall-clock gap since the save; whole hours only, so 150 minutes replays 2 hours.
            elapsed = System.currentTimeMillis() - lastSaveTime;
            //run through catch up routine for the hours passed
            catchUp((int)(elapsed/3600000));
            // Moves lastSaveTime up to the load moment.
            lastSaveTime = lastSaveTime + elapsed;
            clampStats();
        }
    }
  
  // reset unlocks
  private void updateUnlocks(){
    // Age in whole days from now. Cuddle needs only fame above 1 and cuddleCount above 1; study
    // needs a day of age, fame above 20 and cuddleDays above 10. Cook and play need two days, with
    // fame above 30 and 40 and healthDays above 20 or playDays above 30.
    int daysOld = (int)((System.currentTimeMillis() - birthTime)/86400000L);
    if (daysOld >= 0 && fame > 1 && cuddleCount > 1) {
      // Unlocks are only ever set here; initNew() is what clears them.
      unlockCuddle = true;
    }
    if (daysOld > 0 && fame > 20 && cuddleDays > 10) {
      unlockStudy = true;
    }
    if (daysOld > 1 && fame > 30 && healthDays > 20) {
      unlockCook = true;
    }
    if (daysOld > 1 && fame > 40 && playDays > 30) {
      unlockPlay = true;
    }
  }
}
