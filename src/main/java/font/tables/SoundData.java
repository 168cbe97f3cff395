package font.tables;

/**
 * Sound tables. A row is {resource id, format}: format 1 = MIDI, anything else = WAV; id -1 = silent.
 * Ids are loose pack-0 files "/N.res" (tones built from src/main/resources/sounds.txt), so playing a
 * sound never switches the open pack.
 */
public interface SoundData {

    /**
     * The row position is the effect number, so unused rows stay as {-1, 0}. Present ids are 100 +
     * index.
     */
    int[][] effectTable = {
        {100, 0},  // 0 dynamite
        {101, 0},  // 1 level-end jingle
        {102, 0},  // 2 hit
        {103, 0},  // 3 power-up
        {104, 0},  // 4 power-down
        {105, 0},  // 5 coin
        {106, 0},  // 6 current
        {107, 0},  // 7 trap
        {108, 0},  // 8 armed hazard
        {-1, 0},   // 9
        {-1, 0},   // 10
        {-1, 0},   // 11
        {-1, 0},   // 12
        {-1, 0},   // 13
        {114, 0},  // 14 guard throws
        {115, 0},  // 15 rock falls
        {-1, 0},   // 16
        {-1, 0},   // 17
        {-1, 0},   // 18
        {119, 0},  // 19 extra life, checkpoint, goal
        {-1, 0},   // 20
        {121, 0},  // 21 game over
        {122, 0},  // 22 hazard touched
        {-1, 0},   // 23
        {124, 0},  // 24 boss hit
        {125, 0}   // 25 splash, celebrate
    };

    /**
     * Ids are 200 + index; every row has format 0, so all music plays as WAV.
     */
    int[][] musicTable = {
        {200, 0},  // 0 splash start
        {201, 0},  // 1 title and menu
        {202, 0},  // 2 world 0
        {203, 0},  // 3 world 1
        {204, 0},  // 4 world 2
        {205, 0},  // 5 world 3
        {206, 0},  // 6 tutorial and ending
        {207, 0}   // 7 stages
    };
}
