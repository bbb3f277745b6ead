public final class BattleCanvas{

  private int phase=-1, selectedIndex=0, attackIndex=0;
  private int actionCount2=0, scrollOffset=0, lineCount=0;
  private byte actionResult=0;
  private int hitCounter=0;
  private boolean active2=false;

  //****************************//
  //targeting system variables//
  //**************************//
  private Sprite[] enemies=null;
  private Sprite activeSprites[]= new Sprite[100];
  private int activeCount2 = 0;
  public Effect frames[]=null;
  private boolean alive[] = null;
  private boolean expiredFlags[] = null;
  private boolean canTarget[] =null;



  /****************************updates target status***********************/
  private void resetSelection(){
    //select the first enemy that is still alive
    boolean foundLiveEnemy = false;

    // The lowest-index living enemy becomes the selection.
    for(int i=0; i<alive.length; i++){
      if( alive[i]){
        selectedIndex = i;
        foundLiveEnemy = true;
        break;		
      }
    }

    //choosing action
    if( foundLiveEnemy) setActionResult(0);
    else{
      //no enemy left
      hitCounter = 0;
      active2 = false;
      setActionResult(8);
	
    }
  }
  /****************************updates onscreen sprites********************/
  public final void refreshFlags(){
    //an active sprite without hp is expired
    for(int i=0; i<expiredFlags.length; i++){
      // Flags are indexed in step with enemies, which must be at least as long as each flag array.
      if( enemies[i].active && enemies[i].hp <= 0){
        expiredFlags[i] = true;
      }
      else{
        expiredFlags[i] = false;
      }
    }
    //only active sprites can be targeted
    for(int i=0; i<canTarget.length; i++){
      if( !enemies[i].active){
        canTarget[i] = false;
      }
      else{
        canTarget[i] = true;
      }
    }	
  }// end method

 /*******************************adding pictures*****************************/
 private void addPicture(int sx, int sy, int bodySize, int actIndex, int speed, int life_tank, boolean behaivor){
    Sprite s = null;
    int i;
    System.out.println("actIndex "+ actIndex +"   picid "+ bodySize);

    // Sizes 3 and 5 break the n-1 mapping: size 3 uses frames[1] and size 5 uses frames[3].
    if(bodySize ==3){
      s = new Sprite(frames[1], sx, sy, speed, life_tank + 5);
    }
   else if(bodySize ==5){
      s = new Sprite(frames[3], sx, sy, speed, life_tank+5);
    }
    else{ //default frames
      // Other sizes map size n to frames[n-1], so bodySize must be at least 1 and at most
      // frames.length.
      s = new Sprite(frames[bodySize-1], sx, sy, speed, life_tank+5);
    }
    s.picId = bodySize;
    s.flipped = behaivor;
    s.setAction(actIndex);
    s.active = true;
	
    //try to reuse an inactive place
    boolean added = false;
	
    // Only slots below activeCount2 are scanned, so reusing an inactive slot leaves the count
    // unchanged.
    for(i=0; i<activeCount2; i++){
      if( !activeSprites[i].active){
        activeSprites[i] = s;
        added = true;
        break;
      }
    }
    // With no inactive slot this appends, so at most 100 sprites fit before the array overflows.
    if( !added) activeSprites[activeCount2++] = s; /*<< append to the array*/
  }//end method


}//end class
