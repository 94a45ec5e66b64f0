/**
 * Computes a one-dimensional position over game time in 8.8 fixed point. start records the origin,
 * velocity, acceleration and GameCanvas.time, and each update adds velocity times elapsed time
 * shifted right 8 bits, plus half the acceleration term. With velocity 512 and no acceleration, 10
 * time units give origin + 20. An unbounded motion whose speed turns negative reports speed 0 and
 * holds its last position.
 */
public class Motion {
  public int origin  = -1;  
  public int velocity,position,speed,initialSpeed,acceleration,lastPosition,startTime;  
  public boolean bounded;
  public int elapsed; 

  public void start(int from,int initialVelocity,int accel,boolean isBounded) {
    origin = from;
    velocity = initialVelocity;
    acceleration = accel;
    
    position = from;
 
    speed = initialVelocity;
    initialSpeed = initialVelocity;
    startTime=GameCanvas.time;
    lastPosition = from;
    bounded=isBounded;
  }

  public int update() {
    elapsed = GameCanvas.time - startTime;

    if(acceleration == 0) {	
      position =  origin + (velocity * elapsed >>8);
      speed = velocity;
      
    }
    else {
      position = origin + (velocity * elapsed >>8)+ (((acceleration * (elapsed * elapsed >>8))>>8)/2);//8.8 fixed point: origin + v*t + a*t*t/2
      speed = velocity + (acceleration * elapsed >>8);
    }
    if(!bounded && speed<0 && elapsed!=0) {
      speed = 0;
      return lastPosition;//constant position for unbounded motion
    }
    lastPosition=position;
  
    
    return position;
  }
}
