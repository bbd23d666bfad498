package unnamed;

public final class GameStats
{

  private int health = 0;
  private int score = 0;
  private int lives = 0;

  public GameStats() {}

  public final int getScore()
  {
    return score;
  }

  public final void setScore(int score)
  {
    this.score = score;
  }

  public final int getHealth()
  {
    return health;
  }

  public final void setHealth(int health)
  {
    this.health = health;
  }

  public final int getLives()
  {
    return lives;
  }

  public final void setLives(int lives)
  {
    this.lives = lives;
  }
}
